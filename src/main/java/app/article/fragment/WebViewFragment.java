/*
 * Hosts one web page in a WebView with pull-to-refresh, either for a plain URL or for a service
 * object whose patterns can exclude URLs from pull-to-refresh. The newInstance factories store the
 * URL, the service and a tracking flag as arguments. onCreate reads them, or the saved state, and
 * onCreateView configures the WebView, installs the chrome and web view clients and loads the URL.
 * Callbacks from those clients keep url current, switch the refresh spinner and record page views
 * through the tracker. State is saved after a size check on the WebView's state, and the context
 * menu on an image offers a download through DownloadManager.
 */
package app.article.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.onboarding.ReportAlertOnboarding;
import app.onboarding.ReportWidgetOnboarding;
import app.config.UrlRouter;
import app.util2.AppInfo;
import app.util2.DarkModeHelper;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.ExternalServicesActivity;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.webkit.CustomWebViewClient;
import pl.pelbetro.mobile.webkit.PelbetroWebChromeClient;
import pl.pelbetro.mobile.webkit.WebviewClientListener;
import pl.pelbetro.mobile.widgets.bottomnav.BottomNavigationView;
import pl.pelbetro.mobile.widgets.web.ObservableWebView;
import pl.pelbetro.mobile.widgets.web.VideoEnabledWebView;

public class WebViewFragment extends BaseFragment implements WebviewClientListener,
        SwipeRefreshLayout.OnRefreshListener, CustomWebViewClient.OnOverrideOwnURLInterface {

    /**
     * These keys are shared by the argument Bundle and onSaveInstanceState, so readArguments can
     * parse either one.
     */
    private static final String ARG_URL = "arg_url";
    private static final String ARG_TRACK = "arg_track";
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 50;

    /** Service associated with this web page */
    @Nullable
    public WebServicePOJO webService = null;
    /** Whether page views of this fragment are tracked */
    public boolean trackingEnabled = true;

    /**
     * The last known page URL. onPageStarted and onPageFinished update it, and it is used while
     * the WebView has no URL of its own.
     */
    public String url;

    /**
     * The image URL picked from the context menu. It is kept across the permission request so that
     * downloadImage can use it once permission is granted.
     */
    public String downloadUrl;
    public PelbetroWebChromeClient chromeClient;
    public VideoEnabledWebView webView;
    public CustomWebViewClient webViewClient;
    public SwipeRefreshLayout swipeRefresh;
    public static final String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /** Set when the fragment is created and cleared once it is paused */
    public boolean active = false;

    public static WebViewFragment newInstance(String url) {
        return newInstance(url, true);
    }

    /**
     * With track set to false, trackPageView does nothing for this fragment.
     */
    public static WebViewFragment newInstance(String url, boolean track) {
        WebViewFragment webViewFragment = new WebViewFragment();

        Bundle arguments = new Bundle();
        arguments.putString(ARG_URL, url);
        arguments.putBoolean(ARG_TRACK, track);
        webViewFragment.setArguments(arguments);

        return webViewFragment;
    }

    public static WebViewFragment newInstance(WebServicePOJO webService) {
        // Opens the service at its primary base URL, with tracking on.
        return newInstance(webService, webService.getPrimaryBaseUrl());
    }

    public static WebViewFragment newInstance(WebServicePOJO webService, String url) {
        WebViewFragment webViewFragment = new WebViewFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(WebServicePOJO.class.getSimpleName(), webService);
        arguments.putString(ARG_URL, url);
        arguments.putBoolean(ARG_TRACK, true);
        webViewFragment.setArguments(arguments);

        return webViewFragment;
    }

    @Override
    public boolean onToolbarTouchEvent(final MotionEvent e, int[] screenYLocation) {
        if (super.onToolbarTouchEvent(e, screenYLocation)) {
            return true;
        }

        // Re-dispatch the touch event to this fragment's view, shifted by the toolbar height
        MotionEvent newEvent = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), e.getAction(), ScreenInsets.rawRelativeX(e, screenYLocation), ScreenInsets.rawRelativeY(e, screenYLocation, 0) - getBaseActivity().getToolbar().getHeight(), e.getMetaState());
        return getView().dispatchTouchEvent(newEvent);
    }

    @Override
    public boolean onBackPressed() {
        // The chrome client gets the first chance; a true result means it consumed the back press.
        if (!chromeClient.onBackPressed()) {
            // navigate back, but only within this WebView (not into outside links)
            if (webView.canGoBack()) {
                WebBackForwardList backList = webView.copyBackForwardList();
                // Example: with three pages in history and current index 2, the entry at index 1
                // is inspected; canGoBack ensures the index is at least 0.
                WebHistoryItem previousEntry = backList.getItemAtIndex(backList.getCurrentIndex() - 1);
                // Going back to an external page is refused by returning false, so the host
                // handles the back press instead.
                if (UrlRouter.isExternalUrl(previousEntry.getUrl())) {
                    return false;
                }
                webView.goBack();
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean scrollToTop() {
        if (webView == null) {
            return false;
        }

        // Animates the WebView's scrollY property from its current value to 0 over 200 ms.
        ObjectAnimator scrollAnimator = ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0);
        scrollAnimator.setDuration(200L);
        scrollAnimator.start();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, which matches the single entry in storagePermissions.
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadImage();
        }
    }

    private boolean onDownloadImageSelected(WebView.HitTestResult result, MenuItem menuItem) {
        downloadUrl = result.getExtra();
        // From API 30 the download starts without asking for WRITE_EXTERNAL_STORAGE. Below that,
        // the permission is checked or requested, and a grant resumes the download through
        // onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            downloadImage();
        } else {
            if (hasStoragePermission()) {
                downloadImage();
            } else {
                requestPermissions(storagePermissions, STORAGE_PERMISSION_REQUEST_CODE);
            }
        }

        // Returning false lets the normal menu item handling continue.
        return false;
    }

    public final void downloadImage() {
        // downloadUrl is null when the hit test gave no extra, and the context is null once the
        // fragment is detached.
        if (getContext() == null || downloadUrl == null) {
            return;
        }

        DownloadManager.Request request;
        try {
            // The DownloadManager.Request constructor throws IllegalArgumentException for URIs
            // that are not http or https, such as data: images, and those are skipped without a
            // message.
            request = new DownloadManager.Request(Uri.parse(downloadUrl));
        } catch (IllegalArgumentException e) {
            return;
        }
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes to the public Downloads folder under a name built from epoch seconds; for
        // example, 1234567 ms gives a name ending in 1234.jpg.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "citysite-" + System.currentTimeMillis() / 1000 + ".jpg");
        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    private void showReportBar() {
        // Shown only while the fragment is attached to a live activity. The caller must make sure
        // the activity is a WidgetCategoryActivity, as onResume does.
        if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
            ReportWidgetOnboarding.show((WidgetCategoryActivity) getActivity());
        }
    }

    /**
     * Path or URL to which the WebView is currently pointing
     * @return the WebView's current URL if it has one, otherwise the last known URL
     */
    public String getCurrentUrl() {
        if (webView != null && TextFormatter.INSTANCE.hasText(webView.getUrl())) {
            return webView.getUrl();
        } else {
            return url;
        }
    }

    /**
     * Service associated with this web page
     */
    @Nullable
    public final WebServicePOJO getWebService() {
        return webService;
    }

    /**
     * Title of the currently loaded page
     * @return title of the web page, or null when there is no WebView
     */
    public String getPageTitle() {
        return webView != null ? webView.getTitle() : null;
    }

    /**
     * Applies all necessary tweaks to improve and customize the WebView functionality
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void configureWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);

        // When dark mode is supported, the WebView gets a transparent background, and force dark
        // follows the night mode that is active when this method runs.
        if (DarkModeHelper.INSTANCE.supportsSystemDarkMode()) {
            webView.setBackgroundColor(Color.TRANSPARENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                webView.getSettings().setAlgorithmicDarkeningAllowed(true);
            }

            webView.getSettings().setForceDark(DarkModeHelper.INSTANCE.isSystemNightActive(getResources()) ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }

        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The same agent string is recomputed and applied again on every resume.
        String spoofUserAgent = AppInfo.Companion.getOrCreate(getActivity()).getAgentString();
        webView.getSettings().setUserAgentString(spoofUserAgent);

        // Third-party cookies are allowed for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    @Override
    public void onOverrideUrl(String url) {
        // Routing is delegated to a static helper on the web view client.
        CustomWebViewClient.resolveOnOverrideUrl(getBaseActivity(), this, url);
    }

    public final boolean hasStoragePermission() {
        if (getContext() == null) {
            return false;
        }

        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public final void loadInitialUrl() {
        // The spinner is turned on at once, and onPageFinished turns it off.
        swipeRefresh.setRefreshing(true);
        webView.loadUrl(url);
    }

    public final void readArguments(@Nullable Bundle data) {
        if (data == null) {
            return;
        }

        // A missing URL key keeps the current url and a missing tracking key keeps the current
        // flag, but a missing service key sets webService to null.
        url = data.getString(ARG_URL, url);

        webService = data.getParcelable(WebServicePOJO.class.getSimpleName());
        trackingEnabled = data.getBoolean(ARG_TRACK, trackingEnabled);
    }

    /**
     * Tracks a page view of the WebView's current URL, falling back to the last known URL.
     */
    public void trackCurrentUrl() {
        if (TextFormatter.INSTANCE.hasText(webView.getUrl())) {
            trackPageView(webView.getUrl());
        } else if (TextFormatter.INSTANCE.hasText(url)) {
            trackPageView(url);
        }
    }

    public final void trackPageView(String url) {
        if (!trackingEnabled) {
            // deliberately nothing to do
        } else if (isAdded() && getActivity() != null) {
            getTracker().recordWebPageOpened(getActivity(), url);
        }
    }

    public final void updatePullToRefresh(Activity activity, String url) {
        if (getWebService() != null && url != null) {
            boolean isEnabled = true;

            if (getWebService().getPtrExcluded() != null) {
                for (String urlRegex : getWebService().getPtrExcluded()) {
                    // Each pattern is compiled on every call and tested with find, so it can match
                    // anywhere in the URL. Example: the pattern /map matches a URL that contains
                    // /map/1 and disables refresh. The first match ends the loop.
                    Matcher m = Pattern.compile(urlRegex).matcher(url);
                    if (m.find()) {
                        isEnabled = false;
                        break;
                    }
                }
            }
            swipeRefresh.setEnabled(isEnabled);

            // Locks the bottom navigation's scrolling while pull-to-refresh is disabled
            if (activity instanceof WidgetCategoryActivity && !(activity.isFinishing())) {
                BottomNavigationView nav = ((WidgetCategoryActivity) activity).getBottomNavigation();
                if (nav != null) {
                    nav.setScrollLocked(!isEnabled);
                }
            }
        }
    }

    public final void setupWebClients() {
        // Both views are looked up in the activity's layout, so the activity must already have its
        // content view set.
        ViewGroup videoLayout = getActivity().findViewById(R.id.activity_pelbetro_video_layout);
        chromeClient = new PelbetroWebChromeClient(getActivity().findViewById(R.id.activity_pelbetro_content_container), videoLayout, webView);
        if (getBaseActivity() instanceof ExternalServicesActivity) {
            chromeClient.updateActivityReference((ExternalServicesActivity) getBaseActivity(), swipeRefresh);
        }
        webView.setWebChromeClient(chromeClient);
        // When the chrome client switches fullscreen, setFullscreen changes the window flags.
        chromeClient.setOnToggledFullscreen(fullscreen -> setFullscreen(fullscreen));

        webViewClient = new CustomWebViewClient(getBaseActivity(), this);
        // The client gets the service only when one exists, although onResume passes it again each
        // time, even when it is null.
        if (webService != null) {
            webViewClient.setWebService(this.webService);
        }
        webView.setWebViewClient(webViewClient);

        // Registering the WebView for a context menu is what makes onCreateContextMenu run for it.
        registerForContextMenu(webView);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // The WebView state is restored here; from API 23 on, onSaveInstanceState stores it only
        // when it fits the size limit.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || state != null) {
            webView.restoreState(state);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // if no state to restore, get the state from arguments
        readArguments(savedInstanceState == null ? getArguments() : savedInstanceState);
        if (url == null) {
            // A saved Bundle lacks the URL key when url was null at save time. Reading the
            // arguments then also replaces webService and trackingEnabled with their argument
            // values.
            readArguments(getArguments());
        }

        // This is the only place that sets it, and onPause clears it, so every resume after a
        // pause takes the re-tracking branch in onResume.
        active = true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        WebView.HitTestResult result = webView.getHitTestResult();
        // Only images, whether plain or inside a link, get the download item; its id 1 is local to
        // this menu.
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.webview_download_photo).setOnMenuItemClickListener(menuItem -> onDownloadImageSelected(result, menuItem));
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "NewApi"})
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vgContent = inflater.inflate(R.layout.fragment_webview, container, false);

        webView = vgContent.findViewById(R.id.fragment_webview_webview);
        webView.setNestedScrollingEnabled(false);

        swipeRefresh = vgContent.findViewById(R.id.fragment_webview_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.tsi_blue);

        if (getActivity() instanceof ObservableWebView.ScrollListener) {
            final ObservableWebView.ScrollListener scrollListener = (ObservableWebView.ScrollListener) getActivity();
            webView.addScrollListener(scrollListener);
            // Any touch on the refresh layout reports onOverscroll(0, true) to the activity;
            // returning false leaves the touch to normal handling.
            swipeRefresh.setOnTouchListener((v, event) -> {
                scrollListener.onOverscroll(0, true);
                return false;
            });
        }

        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url", url);
        }

        // Settings and clients are installed before any load, so the first page already uses them.
        configureWebView();
        setupWebClients();

        // With saved state, the page is restored in onActivityCreated instead of being loaded
        // again.
        if (savedInstanceState == null) {
            loadInitialUrl();
        }

        return vgContent;
    }

    @Override
    public void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onOverrideOwnURL(String url) {
        // Ignored when the fragment is detached or its activity is finishing; fullscreen video is
        // left before UrlRouter opens the link.
        if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
            if (webView.isVideoFullscreen()) {
                webView.exitFullscreen();
            }
            UrlRouter.openLink(getActivity(), url);
        }
    }

    @Override
    public void onPageFinished() {
        // Takes the WebView's current URL, which can differ from the one reported in onPageStarted
        // when the page redirected.
        url = webView.getUrl();
        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
            swipeRefresh.setRefreshing(false);
        }
        updatePullToRefresh(getActivity(), url);
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        this.url = url;

        swipeRefresh.setRefreshing(true);
        updatePullToRefresh(getActivity(), url);
        // External URLs are loaded without recording a page view.
        if (!UrlRouter.isExternalUrl(url)) {
            trackPageView(url);
        }
    }

    @Override
    public boolean onReceivedSslError(int statusCode) {
        return false;
    }

    @Override
    public void onReceivedError(String url) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (url != null) {
            outState.putString(ARG_URL, url);
        }
        if (webService != null) {
            outState.putParcelable(WebServicePOJO.class.getSimpleName(), webService);
        }
        outState.putBoolean(ARG_TRACK, trackingEnabled);

        // Below API 23, the whole WebView state is saved directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            webView.saveState(outState);
        } else {
            Bundle webState = new Bundle();
            webView.saveState(webState);

            // The state is written to a Parcel only to measure its size in bytes, and the Parcel
            // is released afterwards.
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(webState);
            int parcelSize = parcel.dataSize();
            parcel.recycle();

            // clear now to free some memory
            webState.clear();
            // save the WebView state only when it fits in 400 KiB
            if (parcelSize <= 409600L) {
                // 409600 is 400 × 1024 bytes. The state is saved a second time, this time into
                // outState, because an oversized saved Bundle can fail with
                // TransactionTooLargeException; onActivityCreated restores only when state exists.
                webView.saveState(outState);
            }
        }
    }

    @Override
    public void onPause() {
        // Cleared first, so that onResume can tell a pause happened.
        active = false;
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are written to storage before the page is paused.
        cookieManager.flush();
        CookieSyncManager.getInstance().stopSync();
        // On API 24 and later, the WebView keeps running in picture-in-picture or multi-window
        // mode, where the activity is paused but still visible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || (!getActivity().isInPictureInPictureMode() && !getActivity().isInMultiWindowMode())) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRefresh() {
        webView.reload();
        // The refresh is tracked with the URL at the moment of the pull.
        getTracker().trackRefresh(webView.getUrl());
    }

    @Override
    public void onResume() {
        // The agent string is recomputed from AppInfo and applied on every resume, before
        // super.onResume.
        String spoofUserAgent = AppInfo.Companion.getOrCreate(getActivity()).getAgentString();
        webView.getSettings().setUserAgentString(spoofUserAgent);
        super.onResume();

        CookieSyncManager.getInstance().startSync();
        webView.onResume();

        // webService is passed even when it is null.
        webViewClient.setWebService(this.webService);

        // When the clients exist, only their activity references are refreshed, and only for an
        // ExternalServicesActivity; otherwise the clients are created here.
        if (chromeClient != null) {
            PelbetroActivity a = getBaseActivity();
            if (a instanceof ExternalServicesActivity) {
                chromeClient.updateActivityReference((ExternalServicesActivity) a, swipeRefresh);
                webViewClient.updateReference((ExternalServicesActivity) a, this);
            }
        } else {
            setupWebClients();
        }
        // A WebView with no URL but a known url loads that url. Otherwise, a resume that follows a
        // pause records the current page again.
        if (webView.getUrl() == null && url != null) {
            // nothing loaded yet
            loadInitialUrl();
        } else if (!active) {
            // resumed after a pause: track the page view again
            trackCurrentUrl();
        }

        // The report onboarding appears only for a "report" service in a WidgetCategoryActivity
        // that has not shown it yet; posting defers it to the view's message queue.
        if (getActivity() instanceof WidgetCategoryActivity && webService != null && "report".equals(webService.getType())) {
            if (!ReportAlertOnboarding.wasShown(ReportAlertOnboarding.KEY, (WidgetCategoryActivity) getActivity())) {
                getView().post(() -> showReportBar());
            }
        }
    }

    /**
     * Handles entering / exiting web page fullscreen mode
     * @param fullscreen true if the fullscreen mode should be enabled
     */
    @SuppressWarnings("deprecation")
    private void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            WindowManager.LayoutParams attr = getActivity().getWindow().getAttributes();
            // Fullscreen hides the status bar and keeps the screen on; leaving fullscreen clears
            // both flags and makes the system UI visible again.
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attr.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(attr);
            // LOW_PROFILE dims the system bars rather than hiding them.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            WindowManager.LayoutParams attr = getActivity().getWindow().getAttributes();
            attr.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attr.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(attr);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

}
