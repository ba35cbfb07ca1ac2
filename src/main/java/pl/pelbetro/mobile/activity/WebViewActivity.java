/*
 * Hosts a single web page inside a WebView screen whose subclasses supply the address through
 * buildUrl, unless an intent URL, saved state or a push message provides one. Loading waits on
 * configuration: checkConfigIsCurrent either starts a forced config update, whose onConfigResponse
 * later calls loadPage, or lets the page load at once. CustomWebViewClient callbacks keep url, the
 * refresh spinner and the micro action state in step, and every page start resets oid and the
 * pending action. The page calls back through MicroActionsJSInterface, and its parsed actions are
 * split between the floating button (the main action) and added action bar items.
 * revealMicroActions and parseRevealedMicroActions form a round trip that can end in a picker
 * dialog.
 */
package pl.pelbetro.mobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import app.imageloader.ImageCacheManager;
import app.config.UrlRouter;
import app.core.common.ui.dialog.MicroActionPickIntentDialog;
import app.util2.AppContextKt;
import app.util2.AppInfo;
import app.util2.DarkModeHelper;
import app.core.common.util.MicroActionManager;
import app.util2.TextFormatter;
import app.util2.ToastHelper;
import app.util2.TrafficCheckScheduler;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.model.TtsArticle;
import pl.pelbetro.mobile.model.microaction.MicroAction;
import pl.pelbetro.mobile.model.pojo.ConfigPOJO;
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.webkit.CustomWebViewClient;
import pl.pelbetro.mobile.webkit.PelbetroWebChromeClient;
import pl.pelbetro.mobile.webkit.WebviewClientListener;
import pl.pelbetro.mobile.widgets.fab.MicroActionFAButton;
import pl.pelbetro.mobile.widgets.web.ObservableWebView;
import pl.pelbetro.mobile.widgets.web.VideoEnabledWebView;

public abstract class WebViewActivity extends ExternalServicesActivity implements WebviewClientListener, SwipeRefreshLayout.OnRefreshListener, CustomWebViewClient.OnOverrideOwnURLInterface, ObservableWebView.ScrollListener, MicroActionManager.MicroActionListener {

	/**
	 * Intent extra whose URL, when present, is used instead of calling buildUrl.
	 */
	public static final String EXTRA_FORCED_URL = "REQ_FORCED_URL";
	public static final String EXTRA_IGNORE_OPEN_ARTICLE = "IGNORE_OPEN_ARTICLE";

	/**
	 * Address of the current page. It comes from the intent or saved state, from buildUrl, or from
	 * a "url" push message. It is then overwritten on every page start and finish, and saved in
	 * instance state under "url".
	 */
	public String url = null;
	public boolean ignoreOpenArticle = false;

	private PelbetroWebChromeClient webChromeClient;
	private CustomWebViewClient customWebViewClient;
	private HashMap<String, Object> webViewJSInterfaces = null;
	/**
	 * Push message still waiting to be resolved. loadPage takes the push path while this is
	 * non-null, and it is cleared once the message is found showable.
	 */
	private PushMessagePOJO pa = null;
	private VideoEnabledWebView webView;

	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Identifier that came with the last accepted micro actions. It is reset on each page start,
	 * and show calls from the page and revealMicroActions do nothing, or reset, while it has no
	 * text.
	 */
	private String oid = null;
	public MicroActionFAButton fab;

	private FirebaseCrashlytics crashlytics;

	/**
	 * Single instance that is registered with the page as "MicroActionsJSI" and also holds the
	 * action awaiting reveal, so page calls and native calls share its currentAction.
	 */
	private MicroActionsJSInterface microActionsJSInterface = new MicroActionsJSInterface();

	private Menu actionMenu;
	private MenuItem shareAction;

	/**
	 * Set in initLayoutVariables from 12 dp, so it is 24 px at a density of 2.
	 */
	public int yDelta = 0; //próg przewinięcia dla FAB-a
	/**
	 * Scroll position at which the FAB last reacted; onScroll measures distance from here, not
	 * from the previous event.
	 */
	public int lastYscroll = 0;

	/**
	 * Becomes true on the first finished page. Until then, handing a link elsewhere finishes this
	 * activity, since it has shown nothing of its own.
	 */
	public boolean anyPageLoaded = false;

	/**
	 * Request tag shared by forced config updates and the cancellation in onDestroy.
	 */
	private static final String VOLLEY_CONFIG_TAG = "v_conf_t";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Subclasses returning true from isExtended get the layout with the extra containers
		// returned by getContainerAbove and getContainerCovering.
		setContentView(isExtended() ? R.layout.activity_webview_extended : R.layout.activity_webview);

		crashlytics = FirebaseCrashlytics.getInstance();

		init(savedInstanceState);

		resolveActionBarTitle();
	}

	@Override
	public String getActionBarTitle() {
		return getTitle().toString();
	}

	/**
	 * Order matters here. Arguments are read before the url null check, so a forced or saved URL
	 * wins over buildUrl. Clients are attached and the page loaded only on a fresh start; after
	 * recreation, onResume attaches them through updateClients and loads only when the WebView has
	 * no URL.
	 */
	public void init(Bundle savedInstanceState) {
		initArgs(savedInstanceState);

		initLayoutVariables();

		initActionBar();

		if (url == null) {
			buildUrl();
		}

		initWebView();

		if (savedInstanceState == null) {
			setClients();

			if (checkConfigIsCurrent()) {
				loadPage();
			}
		}
	}

	public void initArgs(Bundle savedInstanceState) {
		if (getIntent().getExtras() != null) {
			url = getIntent().getExtras().getString(EXTRA_FORCED_URL);
			getIntent().getExtras().remove(EXTRA_FORCED_URL);
			pa = getIntent().getExtras().getParcelable(PushMessagePOJO.class.getSimpleName()); //ewentualny PushMessagePOJO do obsłużenia
		}

		if (savedInstanceState != null) {
			// A saved URL wins over the intent one, and the intent value is kept when the bundle
			// has no "url" key.
			url = savedInstanceState.getString("url", url);
		}
	}

	@Override
	public void initLayoutVariables() {
		super.initLayoutVariables();

		webView = findViewById(R.id.activity_webview_webview);
		yDelta = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, getResources().getDisplayMetrics());
		webView.addScrollListener(this);

		fab = findViewById(R.id.activity_webview_fab_custom);

		swipeRefreshLayout = findViewById(R.id.activity_webview_swipe_refresh);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.tsi_blue);

		// With nested scrolling off, and resolveToolbarScrolling always passing false, the toolbar
		// stays fixed above the page.
		webView.setNestedScrollingEnabled(false);
		resolveToolbarScrolling(false);
	}

	public abstract void buildUrl();

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
	public void initWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDomStorageEnabled(true);

		DarkModeHelper darkModeHelper = DarkModeHelper.INSTANCE;
		// Where the system supports dark mode, the WebView background is made transparent, and
		// force dark follows the system night setting as it is when the view is set up.
		if (darkModeHelper.supportsSystemDarkMode()) {
			//wygaszenie białego okna:
			webView.setBackgroundColor(Color.TRANSPARENT);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
				webView.getSettings().setAlgorithmicDarkeningAllowed(true);
			}

			webView.getSettings().setForceDark(darkModeHelper.isSystemNightActive(getResources()) ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
		}

		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		// Each entry becomes a JavaScript global named by its key. Overrides of initJSInterface
		// must keep the MicroActionsJSI entry, or the page loses the micro action bridge.
		webViewJSInterfaces = initJSInterface();
		if (webViewJSInterfaces != null) {
			for (Map.Entry<String, Object> entry : webViewJSInterfaces.entrySet()) {
				webView.addJavascriptInterface(entry.getValue(), entry.getKey());
			}
		}

		webView.getSettings().setUserAgentString(getUserAgentForWebView());

		// Third-party cookies are accepted for this WebView. Cookies are flushed in onPause, and
		// syncing runs between onResume and onPause.
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	}

	public void setClients() {
		// Both clients get references to this activity. updateClients later only refreshes these
		// references, and it comes back here only while the chrome client is still null.
		webChromeClient = new PelbetroWebChromeClient(getContainer(), getVideoViewLayout(), webView);
		webChromeClient.updateActivityReference(this, swipeRefreshLayout);
		webView.setWebChromeClient(webChromeClient);

		// Fullscreen video sets the fullscreen and keep-screen-on flags; leaving it clears both
		// and restores normal system UI visibility.
		webChromeClient.setOnToggledFullscreen(fullscreen -> {
			if (fullscreen) {
				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; //HIDE STATUS BAR
				attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; //WON'T SLEEP
				getWindow().setAttributes(attrs);
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			} else {
				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN; //SHOW STATUS BAR
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; //CAN SLEEP
				getWindow().setAttributes(attrs);
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		});

		customWebViewClient = new CustomWebViewClient(this, this);
		webView.setWebViewClient(customWebViewClient);
	}

	public HashMap<String, Object> initJSInterface() {
		HashMap<String, Object> webViewJSInterfaces = new HashMap<>();
		webViewJSInterfaces.put("MicroActionsJSI", microActionsJSInterface);

		return webViewJSInterfaces;
	}

	@Override
	public void onBackPressed() {
		// History is consulted only when a chrome client exists and its onBackPressed returns
		// false; every other case falls through to the default back handling.
		if (webChromeClient != null && !webChromeClient.onBackPressed()) {
			if (webView != null && webView.canGoBack()) {
				//pobierz z historii i sprawdź czy to content/gallery czy czasem zewnętrzny link
				WebBackForwardList history = webView.copyBackForwardList();
				// If the entry one step back is an external address, the activity closes instead.
				// Otherwise micro action items are cleared before going back, because they belong
				// to the page being left.
				String backUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();

				if (UrlRouter.isExternalUrl(backUrl)) {
					super.onBackPressed();
					return;
				}
				clearMenuItems();
				webView.goBack();
				return;
			}
		}
		super.onBackPressed();
	}

	public void loadPage() {
		// Without a push message, the URL is loaded with the spinner on. With one, the intent's
		// message is resolved first; a null pa afterwards means it was showable, and the plain URL
		// path takes over.
		if (pa == null) {
			swipeRefreshLayout.setRefreshing(true);
			webView.loadUrl(url);
		} else {
			boolean handled = resolveFCMPushAnswer(pa);

			if (handled) {
				return;
			}

			final String appId = AppContextKt.getPushManager(getApplicationContext()).getStoredAppId();

			// Otherwise a fresh copy of the message is fetched by push id off the main thread, and
			// any exception yields null. The result, or null on cancellation, goes through
			// resolveFCMPushAnswer again; with null it only repeats the check on the message
			// already held.
			new AsyncTask<Void, Void, PushMessagePOJO>() {

				@Override
				public PushMessagePOJO doInBackground(Void... params) {
					try {
						TrafficCheckScheduler trafficCheckScheduler = ((PelbetroApplication) getApplication()).getConfigManager();
						return AppContextKt.getPushManager(getApplicationContext()).fetchPushMessage(pa.getPushId(), appId, trafficCheckScheduler, 5);
					} catch (Exception e) {
						return null;
					}
				}

				@Override
				public void onPostExecute(PushMessagePOJO pa) {
					if (!handled) {
						resolveFCMPushAnswer(pa);
					}
				}

				@Override
				public void onCancelled(PushMessagePOJO pa) {
					if (!handled) {
						resolveFCMPushAnswer(pa);
					}
				}

				@Override
				public void onCancelled() {
					if (!handled) {
						resolveFCMPushAnswer(null);
					}
				}

			}.execute();
		}
	}

	/**
	 * A non-null message replaces pa, and for type "url" it also replaces url, with buildUrl as
	 * the fallback when url stays null. A held message that must not be shown swaps the web view
	 * for the message layout and returns false. Otherwise the page loads and the method returns
	 * true. Example: show true with type id 3 loads the page, while show true with type id -1, or
	 * show false, displays the message text.
	 */
	private boolean resolveFCMPushAnswer(PushMessagePOJO pa) {
		if (pa != null) {
			this.pa = pa;

			if ("url".equals(pa.getType())) {
				url = pa.getUrl();
			}

			if (url == null) {
				buildUrl();
			}
		}

		boolean loaded = false;
		if (this.pa != null && (!this.pa.getShow() || this.pa.getTypeId() < 0)) {
			findViewById(R.id.activity_webview_swipe_refresh).setVisibility(View.GONE);
			findViewById(R.id.fcm_cant_show_layout).setVisibility(View.VISIBLE);

			((TextView) findViewById(R.id.fcm_cant_show_msg)).setText(this.pa.getMessage());
		} else {
			findViewById(R.id.activity_webview_swipe_refresh).setVisibility(View.VISIBLE);
			findViewById(R.id.fcm_cant_show_layout).setVisibility(View.GONE);

			// pa must be cleared before loadPage, or loadPage would enter the push path again.
			clearWebView();
			this.pa = null;
			loadPage();

			loaded = true;
		}

		supportInvalidateOptionsMenu();
		resolveActionBarTitle();

		return loaded;
	}

	private void clearWebView() {
		webView.destroyDrawingCache();
	}

	public String getUserAgentForWebView() {
		return AppInfo.Companion.getOrCreate(this).getAgentString();
	}

	public PushMessagePOJO getPushMessagePOJO() {
		return pa;
	}

	@Override
	public void onOverrideUrl(String url) {
		// If no page of this activity has finished yet, the activity finishes after handing the
		// URL on, so the user is not left on an empty screen.
		CustomWebViewClient.resolveOnOverrideUrl(this, this, url);

		if (!anyPageLoaded) {
			finish();
		}
	}

	@Override
	public void onOverrideOwnURL(String url) {
		UrlRouter.openLink(this, url);
	}

	@Override
	public void onReceivedError(String url) {
	}

	@Override
	public boolean onReceivedSslError(int error) {
		return false;
	}

	/**
	 * Every navigation resets the page-bound micro action state. oid is dropped so late show calls
	 * are ignored, the FAB is hidden and locked, added menu items are removed and any pending
	 * reveal is forgotten.
	 */
	@Override
	public void onPageStarted(WebView view, String url) {
		swipeRefreshLayout.setRefreshing(true);

		oid = null;

		this.url = url;

		fab.animateTo(false);
		fab.setLocked(true);

		// clearMenuItems reads actionMenu directly, so it is skipped until the options menu
		// exists.
		if (actionMenu != null)
			clearMenuItems();

		microActionsJSInterface.currentAction = null;

		if (!UrlRouter.isExternalUrl(url))
			reportScreen(url);
	}

	@Override
	public void onPageFinished() {
		anyPageLoaded = true;

		// url is refreshed from the WebView so it names the page actually shown, not only the one
		// requested.
		url = webView.getUrl();

		// The spinner is left alone while finishing, for example after onOverrideUrl has closed
		// the activity.
		if (!isFinishing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(getMenuResId(), menu);

		this.actionMenu = menu;

		// The share item is kept because its group id is reused for added micro action items. It
		// is made visible whatever the menu resource says.
		MenuItem shareAction = menu.findItem(R.id.action_share);
		this.shareAction = shareAction;
		if (shareAction != null) {
			shareAction.setVisible(true);
		}

		return true;
	}

	public int getMenuResId() {
		return R.menu.webview;
	}

	public MenuItem getShareMenuItem() {
		return shareAction;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_share) {
			if (webView != null) {
				String pageUrl = webView.getUrl();
				// Shares the page currently shown, falling back to url when the WebView has no URL
				// yet.
				openWebShareMenu(webView.getTitle(), pageUrl != null ? pageUrl : this.url);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRefresh() {
		// A loaded page is simply reloaded. Without one, the initial load runs, building the URL
		// first if needed.
		if (TextFormatter.INSTANCE.hasText(webView.getUrl())) {
			if (eventTrackingEnabled()) {
				getGATrackingInterface().trackRefresh(webView.getUrl());
			}
			webView.reload();
		} else {
			if (url == null) {
				buildUrl();
			}
			loadPage();
		}
	}

	@Override
	public void onResume() {
		// The user agent is reapplied on every resume.
		webView.getSettings().setUserAgentString(getUserAgentForWebView());
		super.onResume();

		CookieSyncManager.getInstance().startSync();

		webView.onResume();

		updateClients();

		// Loads a page that was never loaded, for example after recreation, unless a forced config
		// update has just been started instead.
		if (webView.getUrl() == null && checkConfigIsCurrent()) {
			if (url == null) {
				buildUrl();
			}
			loadPage();
		}
	}

	@Override
	public void onConfigResponse(ConfigPOJO config) {
		if (!isFinishing()) {
			loadPage();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		updateClients();
	}

	/**
	 * Creates the clients if they are missing; otherwise it points the existing ones at this
	 * activity and its current swipe layout.
	 */
	public void updateClients() {
		if (webChromeClient != null) {
			webChromeClient.updateActivityReference(this, swipeRefreshLayout);
			customWebViewClient.updateReference(this, this);
		} else {
			setClients();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// WebView state is restored only below Android M, the range where onSaveInstanceState
		// always saves it.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			webView.restoreState(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (url != null) {
			outState.putString("url", url);
		}

		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			webView.saveState(outState);
		} else {
			//stan webview zapisywany tylko gdy po sparcelowaniu nie przekracza limitu
			Bundle bundleForParcelCheck = new Bundle();
			webView.saveState(bundleForParcelCheck);

			Parcel parcel = Parcel.obtain();
			parcel.writeBundle(bundleForParcelCheck);
			int size = parcel.dataSize();
			parcel.recycle();
			bundleForParcelCheck.clear();

			if (size <= SAVING_INSTANCE_BYTE_LIMIT) {
				webView.saveState(outState);
			}
		}
	}

	@Override
	public void onPause() {
		CookieManager.getInstance().flush();
		CookieSyncManager.getInstance().stopSync();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || (!isInPictureInPictureMode() && !isInMultiWindowMode())) { //w trybie PiP / multi-window nie przerywa wideo
			// Outside picture-in-picture and multi-window the WebView pauses here; in those modes
			// it is paused in onStop instead.
			webView.onPause();
		}

		hideKeyboard(webView);

		super.onPause();
	}

	@Override
	public void onStop() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (isInPictureInPictureMode() || isInMultiWindowMode())) {
			webView.onPause();
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Cancels any config update still running under VOLLEY_CONFIG_TAG before the WebView is
		// destroyed.
		ImageCacheManager.getInstance(this).cancelRequest(VOLLEY_CONFIG_TAG);

		webView.destroy();
		super.onDestroy();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Coming back from the stopped state reports the screen again.
		reportScreen();
	}

	@Override
	public void onOverscroll(int scrollY, boolean atTop) {

	}

	@Override
	public void onScroll(int currentY, int oldY) {
		// Small moves are ignored until the distance from lastYscroll reaches yDelta. Example with
		// yDelta 24 and lastYscroll 100: a move to 110 is ignored. A move from 125 to 130 updates
		// lastYscroll to 130 and hides the FAB, because the difference 5 is positive. Scrolling up
		// or not moving shows it.
		if (currentY != oldY && Math.abs(lastYscroll - currentY) < yDelta) {
			return;
		}
		lastYscroll = currentY;

		if (!fab.getLocked()) { // ruszając się sterujemy widocznością
			fab.animateTo(currentY - oldY <= 0);
		}
	}

	@Override
	public void onKeyboardVisibilityChanged(boolean isOpen) {
		// The FAB is hidden while the keyboard is open and shown when it closes, even if it is
		// locked.
		fab.animateTo(!isOpen);
	}

	/**
	 * Items ordered below 1000 are removed; micro action items are added with orders from 0. Their
	 * ids are collected first and removed afterwards, since removing while indexing would skip
	 * items. Views of items ordered 1000 or more stay, and their left and right padding is set to
	 * the smaller of the two.
	 */
	private void clearMenuItems() {
		ArrayList<Integer> actionMenuIds = new ArrayList<>();
		ArrayList<Integer> customLayoutIds = new ArrayList<>();

		for (int i = 0; i < actionMenu.size(); i++) {
			MenuItem menuItem = actionMenu.getItem(i);

			if (menuItem.getOrder() >= 1000) { //fixed list (customLayoutIds)
				customLayoutIds.add(menuItem.getItemId());
			} else {
				actionMenuIds.add(menuItem.getItemId());
			}
		}

		for (Integer id : actionMenuIds) {
			actionMenu.removeItem(id);
		}

		for (Integer id : customLayoutIds) {
			View view = findViewById(id);
			if (view != null) {
				int pad = Math.min(view.getPaddingLeft(), view.getPaddingRight());
				view.setPadding(pad, view.getPaddingTop(), pad, view.getPaddingBottom());
			}
		}
	}

	/**
	 * Counts visible items; showMicroActions uses this as the starting count when deciding which
	 * items get icons.
	 */
	private int getVisibleMenuItemsCount() {
		int amount = 0;
		for (int i = 0; i < actionMenu.size(); i++) {
			MenuItem menuItem = actionMenu.getItem(i);

			if (menuItem.isVisible()) {
				amount++;
			}
		}

		return amount;
	}

	/**
	 * Bridge object that page JavaScript can call. Its annotated methods run on a WebView
	 * background thread, so every UI change is posted with runOnUiThread. currentAction holds the
	 * action waiting for its revealed form.
	 */
	public class MicroActionsJSInterface {
		public MicroAction currentAction = null;

		public MicroActionsJSInterface() {
		}

		@JavascriptInterface
		public int getAppVersion() {
			return AppInfo.Companion.getRevisionOrDefault();
		}

		@JavascriptInterface
		public void showMicroActions() {
			// Ignored until parseMicroActions has accepted actions for the current page.
			if (TextFormatter.INSTANCE.hasText(oid))
				runOnUiThread(this::showAllMicroActions);
		}

		@JavascriptInterface
		public void showMainMicroAction() {
			if (TextFormatter.INSTANCE.hasText(oid))
				runOnUiThread(this::showMainAction);
		}

		@JavascriptInterface
		public void hideMicroActions() {
			runOnUiThread(this::hideAllMicroActions);
		}

		@JavascriptInterface
		public void hideMainMicroAction() {
			runOnUiThread(this::hideMainAction);
		}

		@JavascriptInterface
		public void parseMicroActions(String oid, String data) {
			currentAction = null;
			ArrayList<MicroAction> actions = MicroActionManager.Companion.parse(WebViewActivity.this, data, true);

			if (actions.size() > 0 && MicroAction.Companion.hasUniqueTags(actions)) {
				WebViewActivity.this.oid = oid; //WebViewActivity.this, bo this to JS
				runOnUiThread(() -> showActionList(actions));
			} else {
				String msg = "MicroAction parsing problem, URL: " + url;
				msg += ", actions num: " + actions.size();
				msg += ", unique tags: " + MicroAction.Companion.hasUniqueTags(actions);
				// Only the trimmed length, or 0 when there is no text, goes into the log, never
				// the data itself.
				msg += ", raw data length: " + (TextFormatter.INSTANCE.hasText(data) ? data.trim().length() : "0");
				msg += ", oid: " + oid;

				crashlytics.recordException(new Throwable(msg));

				hideMicroActions();
			}
		}


		@JavascriptInterface
		public void parseRevealedMicroActions(String data) {
			ArrayList<MicroAction> actions = MicroActionManager.Companion.parse(WebViewActivity.this, data, false);

			// Handling moves to the UI thread, where currentAction is read and changed.
			runOnUiThread(() -> handleRevealedActions(actions));
		}

		/**
		 * A pending action's tag is looked up in the revealed list, and the revealed version
		 * replaces it; a missing tag aborts through resetMicroActions. The list then rewires the
		 * FAB and menu, and a pending action with options goes to showMicroActionPicker, which
		 * runs a single option at once and opens a dialog for two or more.
		 */
		private void handleRevealedActions(ArrayList<MicroAction> actions) {
			if (currentAction != null) {
				boolean revoltFound = false;

				String currentActionTag = currentAction.getTag();
				for (MicroAction action : actions) {

					if (action.getTag().equals(currentActionTag)) {
						currentAction = action;
						revoltFound = true;
						break;
					}
				}

				if (!revoltFound) {
					resetMicroActions(currentAction, oid);
					return;
				}
			}

			WebViewActivity.this.showMicroActions(actions, true);

			if (currentAction != null && currentAction.getOptions() != null && currentAction.getOptions().size() > 0) {
				showMicroActionPicker(currentAction);
			}

			currentAction = null;
		}

		private void showActionList(ArrayList<MicroAction> actions) {
			WebViewActivity.this.showMicroActions(actions, false);
		}

		/**
		 * Locking keeps onScroll from changing the FAB. Show unlocks it before animating, and hide
		 * locks it after animating.
		 */
		private void showMainAction() {
			fab.setLocked(false);
			fab.animateTo(true);
		}

		private void showAllMicroActions() {
			setVisibilityOfMenuItems(true);
			fab.setLocked(false);
			fab.animateTo(true);
		}

		private void hideMainAction() {
			fab.animateTo(false);
			fab.setLocked(true);
		}

		private void hideAllMicroActions() {
			fab.animateTo(false);
			fab.setLocked(true);
			setVisibilityOfMenuItems(false);
		}
	}

	/**
	 * The first action flagged main is removed from the caller's list and drives the FAB; with
	 * none, the FAB is hidden and locked. For revealed lists, only the FAB click handler changes,
	 * keeping its title, icon and visibility.
	 */
	private void showMicroActions(ArrayList<MicroAction> microActions, boolean revealed) {
		//główna akcja trafia do FAB-a, pozostałe do menu
		MicroAction parentMicroAction = null;
		for (Iterator<MicroAction> iterator = microActions.iterator(); iterator.hasNext(); ) {
			MicroAction pendingParent = iterator.next();

			if (pendingParent.isMain()) {
				parentMicroAction = pendingParent;
				iterator.remove();
				break;
			}
		}

		if (parentMicroAction != null) {
			if (revealed) {
				fab.setOnClickListener(MicroActionManager.Companion.createFabClickListener(WebViewActivity.this, parentMicroAction));
			} else {
				fab.setText(parentMicroAction.getTitle());
				fab.setIconRes(parentMicroAction.getIconRes());
				fab.setOnClickListener(MicroActionManager.Companion.createFabClickListener(WebViewActivity.this, parentMicroAction));
				fab.setLocked(false);
				fab.setContentDescription(parentMicroAction.getTitle());
				fab.animateTo(true);
			}
		} else {
			fab.animateTo(false);
			fab.setLocked(true);
		}

		if (actionMenu != null) {
			clearMenuItems();
			// Counting starts from items still visible after clearing, such as share, so there is
			// less room for icons as the bar fills.
			int idCount = getVisibleMenuItemsCount();

			for (int i = 0; i < microActions.size(); i++) {
				MicroAction action = microActions.get(i);

				int groupId = shareAction == null ? 7 : shareAction.getGroupId();
				// Ids start at 100 and orders at 0, keeping these items below 1000 so
				// clearMenuItems and setVisibilityOfMenuItems treat them as removable.
				MenuItem menuItem = actionMenu.add(groupId, 100 + i, i, action.getTitle());
				idCount++;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					menuItem.setTooltipText(action.getTitle());
					menuItem.setContentDescription(action.getTitle());
				}

				// An icon shows on the bar for a lone action, for any item that brings the count
				// to at most 2, and for the last item when the count is 3. Example: with share
				// visible and three actions, the counts are 2, 3 and 4, so only the first gets
				// one. With two actions, the counts are 2 and 3, so both do.
				if (microActions.size() == 1 || (idCount <= 2) || ((idCount <= 3) && (i == microActions.size() - 1))) {
					menuItem.setIcon(action.getIconRes());
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}

				menuItem.setOnMenuItemClickListener(MicroActionManager.Companion.createMenuItemClickListener(WebViewActivity.this, action));
			}

		}
	}

	/**
	 * Needs actionMenu to exist; items ordered 1000 or more are left unchanged.
	 */
	private void setVisibilityOfMenuItems(boolean visible) {
		for (int i = 0; i < actionMenu.size(); i++) {
			MenuItem menuItem = actionMenu.getItem(i);

			if (menuItem.getOrder() < 1000) { //fixed list (customLayoutIds)
				menuItem.setVisible(visible);
			}
		}
	}


	/**
	 * Logs the failed reveal to Crashlytics, leaves the FAB hidden and locked, removes added menu
	 * items and drops the pending action, then shows a short toast.
	 */
	private void resetMicroActions(MicroAction currentAction, String oid) {
		String userMsg = "MicroAction pending action problem, URL: " + url;
		userMsg += ", pending action: " + (currentAction == null ? "null" : currentAction.getTitle() + " (type " + currentAction.getType() + ")");
		userMsg += ", oid: " + oid;

		crashlytics.recordException(new Throwable(userMsg));

		fab.setLocked(false);
		fab.animateTo(false);
		fab.setLocked(true);

		if (actionMenu != null)
			clearMenuItems();

		microActionsJSInterface.currentAction = null;

		ToastHelper.INSTANCE.showShortResource(this, R.string.micro_action_failed);
	}

	@Override
	public void revealMicroActions(MicroAction action) {
		// On the UI thread, the action becomes pending and the page function
		// getRevealedMicroActions is called with the current oid. Without an oid, the reveal is
		// reset at once.
		runOnUiThread(() -> {
			if (TextFormatter.INSTANCE.hasText(oid)) {
				microActionsJSInterface.currentAction = action;
				webView.loadUrl("javascript:getRevealedMicroActions(" + toJsStringLiteral(oid) + ");");
			} else {
				resetMicroActions(action, oid);
			}
		});
	}

	private static String toJsStringLiteral(String value) {
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}

	@Override
	public void showMicroActionPicker(MicroAction action) {
		if (eventTrackingEnabled()) {
			// The picker is tracked against the service matched for the page, or against the raw
			// URL, flagged as such, when none matches.
			WebServicePOJO _designation = UrlRouter.findServiceByUrl(this, webView.getUrl());
			getGATrackingInterface().trackMicroActionPicker(action.getType(), _designation == null ? webView.getUrl() : _designation.getType(), _designation == null);
		}

		if (action.getOptions() != null && action.getOptions().size() == 1) { //wejście do callbacka
			action.getOptions().get(0).perform(this);
			return;
		}

		// A dialog already showing under this tag blocks a second one.
		if (getSupportFragmentManager().findFragmentByTag("MicroActionPickIntentDialog") != null) {
			return;
		}

		MicroActionPickIntentDialog.newInstance(action).show(getSupportFragmentManager(), "MicroActionPickIntentDialog");
	}

	/**
	 * Returns false after starting a forced config update; the page then loads from
	 * onConfigResponse instead of from the caller.
	 */
	public boolean checkConfigIsCurrent() {
		if (shouldUpdateConfigBeforeContent()) {
			forceUpdateConfig();
			return false;
		}
		return true;
	}


	public final void forceUpdateConfig() {
		super.forceUpdateConfig(VOLLEY_CONFIG_TAG);
	}

	/**
	 * 100 * 4 * 1024 = 409600 bytes of parcelled WebView state.
	 */
	private static final long SAVING_INSTANCE_BYTE_LIMIT = 100 * 4 * 1024;

	@Override
	public boolean autoActivityTracking() {
		return false;
	}

	/**
	 * Subclasses may return false to skip refresh, picker and window-mode tracking; reportScreen
	 * does not check it.
	 */
	public boolean eventTrackingEnabled() {
		return true;
	}

	//API 24+
	@Override
	public void reportMultiWindowModeChanged(boolean isInMultiWindowMode) {
		if (eventTrackingEnabled()) {
			final String url = webView.getUrl();
			final String screen = getScreenName(url);

			getGATrackingInterface().trackMultiWindowModeChanged(screen, isInMultiWindowMode, new Pair<>("url", url));
		}
	}

	//api 26+
	@Override
	public void reportPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
		if (eventTrackingEnabled()) {
			final String url = webView.getUrl();
			final String screen = getScreenName(url);

			getGATrackingInterface().trackPictureInPictureModeChanged(screen, isInPictureInPictureMode, new Pair<>("url", url));
		}
	}


	@Override
	public void resolveToolbarScrolling(boolean shouldScroll) {
		// The argument is ignored, so toolbar scrolling is always off for web screens.
		super.resolveToolbarScrolling(false);
	}

	@Override
	public void hideArticleToSpeechLayout(boolean swap) {
	}

	@Override
	public void showArticleToSpeechLayout(TtsArticle a, boolean autoread, boolean openArticle) {
	}

	@Override
	public void onLocationEnabled() {
	}

	@Override
	public void onLocationDisabled() {
	}

	public boolean isExtended() {
		return false;
	}

	public final ViewGroup getContainerAbove() {
		return findViewById(R.id.activity_webview_extended_container_above);
	}


	public final ViewGroup getContainerCovering() {
		return findViewById(R.id.activity_webview_extended_container_covering);
	}

	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return swipeRefreshLayout;
	}


	public void setIgnoreOpenArticle(boolean ignoreOpenArticle) {
		this.ignoreOpenArticle = ignoreOpenArticle;
	}

	public boolean getIgnoreOpenArticle() {
		return ignoreOpenArticle;
	}

	public ObservableWebView getNestedWebView() {
		return webView;
	}

	@Override
	public AlertDialog prepareEnableGPSDialog() {
		return null;
	}

	@Override
	public AlertDialog prepareGPSNotReadyDialog() {
		return null;
	}

	@Override
	public void openNewArticle(int newsId) {
		super.openNewArticle(newsId);

		// As in onOverrideUrl, an activity that never finished a page closes once the article is
		// opened.
		if (!anyPageLoaded) {
			finish();
		}
	}

	public CustomWebViewClient getCustomWebViewClient() {
		return customWebViewClient;
	}

	public void reportScreen(String url) {
		if (!UrlRouter.isExternalUrl(url)) {
			getGATrackingInterface().recordWebPageOpened(this, url);
		}
	}

	/**
	 * Prefers the WebView's URL and falls back to url; returns false when neither has text.
	 */
	public boolean reportScreen() {
		if (TextFormatter.INSTANCE.hasText(webView.getUrl())) {
			reportScreen(webView.getUrl());
			return true;
		} else if (TextFormatter.INSTANCE.hasText(url)) {
			reportScreen(url);
			return true;
		}
		return false;
	}

	@Override
	public String getScreenName(Object reference) {
		// The reference must be a String URL, since any other type fails the cast.
		final String url = (String) reference;
		return WebViewActivity.class.getSimpleName() + " web url: " + url;
	}

	@Override
	public void trackOnHomePressed() {
		// A kill broadcast is sent through VideoActivity before the home press is tracked with the
		// current url.
		VideoActivity.sendKillBroadcast(this);
		getGATrackingInterface().trackToolbarIconPressed(getScreenName(url), true);
	}
}
