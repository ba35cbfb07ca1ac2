/*
 * Startup screen that gathers what the main widget screen needs and then launches it. onResume
 * starts a hidden WebView cookie probe and calls init, which requests the config. The chain
 * config, ConfigSaveTask, news request, NewsSaveTask, slider request, SliderSaveTask sets flags on
 * this activity, and each step ends in launchWhenReady, which proceeds only once all six flags are
 * true. Any failed step reaches checkConnection, which tests the network and shows a dialog.
 * Helper tasks reach the fields through the static accessors at the bottom.
 */
package pl.pelbetro.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.lifecycle.Lifecycle;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapter.row.NewsHorizontalAdapter;
import app.config.ServerConfig;
import app.api.ConfigRequest;
import app.api.NewsWidgetRequest;
import app.widget.request.SliderRequest;
import app.imageloader.ImageCacheManager;
import app.core.common.net.receiver.CallbackReceiver;
import app.util2.AppContextKt;
import app.util2.AppInfo;
import app.util2.AppVersionChecker;
import app.util2.ConnectivityHelper;
import app.util2.DarkModeHelper;
import app.util2.RateUsDialogs;
import app.util2.ScreenInsets;
import app.util2.ServiceUtils;
import app.util2.TextFormatter;
import app.util2.ToastHelper;
import app.util2.TrafficCheckScheduler;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider;
import pl.pelbetro.mobile.integration.worker.PushMessageResolvingWorker;
import pl.pelbetro.mobile.model.QueryPostMethod;
import pl.pelbetro.mobile.model.db.dao.NewsStoredDAO;
import pl.pelbetro.mobile.model.db.dao.WebServiceDAO;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.ConfigPOJO;
import pl.pelbetro.mobile.model.pojo.NewsPOJO;
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.model.pojo.widget.SliderPOJO;
import pl.pelbetro.mobile.webkit.PersistentCookieStore;
import pl.pelbetro.mobile.widgets.web.LollipopFixedWebView;

public class SplashscreenActivity
extends AppCompatActivity
implements ConnectivityHelper.NetworkChangeListener {
    public static final String TAG = SplashscreenActivity.class.getSimpleName();
    /**
     * Preference key for a counter of how many times this screen was created.
     */
    private static final String REQ_OPENED = "opened";
    /**
     * Keys used in incoming extras, in saved state and in the extras forwarded to
     * WidgetCategoryActivity.
     */
    private static final String REQ_FORCED_URL = "REQ_FORCED_URL";
    private static final String REQ_ARTICLE_ID = "articleId";
    public ConnectivityHelper.NetworkMonitor networkMonitor = null;
    public Response.ErrorListener failureListener;
    public Response.Listener<ConfigPOJO> configCallback;
    public Response.Listener<NewsPOJO.List> newsCallback;
    public Response.Listener<SliderPOJO.List> sliderCallback;
    public ArrayList<WebServicePOJO> webServices = null;
    public ArrayList<WidgetCategoryPOJO> widgetCategories = null;
    public WidgetCategoryPOJO newsCategory = null;
    public WidgetCategoryPOJO sliderCategory = null;
    /**
     * Launch gates: launchWhenReady requires all six of these flags to be true.
     */
    public boolean appConfigLoaded = false;
    public boolean newsSaved = false;
    public boolean sliderSaved = false;
    public boolean configSaved = false;
    public boolean cookiesReady = false;
    /**
     * Starts true; restoreState clears it only for an unredirected push with an id of 0 or more,
     * and ConfigSaveTask sets it back.
     */
    public boolean pushResolved = true;
    public PushMessagePOJO pushMessage = null;
    public AlertDialog dialog = null;
    public ProgressBar progressBar;
    public String forcedUrl = null;
    /**
     * -1 means no article; launchWhenReady forwards the id only when it is 0 or more.
     */
    public int articleId = -1;
    /**
     * Set when the splash drawable fails to load; launchWhenReady and showErrorDialog then return
     * early, so the fallback message stays on screen.
     */
    public boolean splashImageFailed = false;
    /**
     * Hidden 1x1 WebView used to obtain server cookies; onDestroy detaches and destroys it.
     */
    private WebView cookieWebView = null;
    /**
     * Static, so it lives as long as the process and spans activity instances. It holds the intent
     * action and shortcut timestamps already handled, which stops a repeated intent from being
     * acted on twice.
     */
    public static final List<Long> shortcutTimestamps = new ArrayList<>();

    public static void initAppState(Context context) {
    }

    @Override
    public boolean isConnected() {
        return ConnectivityHelper.INSTANCE.isOnline(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Retries the launch; this returns at once unless every flag is already set.
        this.launchWhenReady();
    }

    /**
     * Callbacks are bound before any request so that failureListener is never null when loadConfig
     * passes it. The offline branch passes true, which selects the internet_error title.
     */
    public final void init() {
        this.bindCallbacks();
        if (ConnectivityHelper.INSTANCE.isOnline(this)) {
            this.loadConfig();
        } else {
            this.checkConnection(true);
        }
    }

    public final void bindCallbacks() {
        // New listener objects are made on each init; requests already in flight keep the ones
        // they were given.
        this.failureListener = error -> SplashscreenActivity.this.onConfigFailure(error);
        this.configCallback = configPOJO -> SplashscreenActivity.this.onConfigLoaded(configPOJO);
        this.newsCallback = newsList -> SplashscreenActivity.this.onNewsLoaded(newsList);
        this.sliderCallback = sliderList -> SplashscreenActivity.this.onSliderLoaded(sliderList);
    }

    private void onConfigFailure(VolleyError volleyError) {
        this.checkConnection(false);
    }

    private void onConfigLoaded(ConfigPOJO configPOJO) {
        // A response can arrive after finish() was called; it is dropped then.
        if (SplashscreenActivity.this.isFinishing()) {
            return;
        }
        if (configPOJO == null) {
            // A null config is treated like a network failure.
            this.failureListener.onErrorResponse(null);
        } else {
            PelbetroApplication app = (PelbetroApplication)this.getApplication();
            // Feature flags, traffic-check range and version info are saved on the main thread
            // before the task stores the rest in the background.
            PelbetroApplication.saveFeatureFlags(configPOJO.getFeatureFlagsPOJO(), app);
            TrafficCheckScheduler.saveTrafficRange(this, configPOJO.getTrafficCheckerMinFreq(), configPOJO.getTrafficCheckerMaxFreq());
            AppVersionChecker.INSTANCE.saveVersionInfo(configPOJO.getAppVersionPOJO(), this);
            new ConfigSaveTask(this, configPOJO).execute(new Void[0]);
            return;
        }
    }

    private void onNewsLoaded(NewsPOJO.List newsList) {
        NewsPOJO news;
        int i;
        String imgUrl;
        if (newsList != null && newsList.size() > 0) {
            // Thumbnails to prefetch: 2 in portrait, 3 otherwise, doubled on tablets. For example,
            // a landscape tablet gets 6, so a list of 4 prefetches all 4.
            boolean retina = ScreenInsets.useHdThumbs(this);
            int count = ScreenInsets.isPortrait(this) ? 2 : 3;
            if (ScreenInsets.isTablet(this, false)) {
                count *= 2;
            }
            ViewGroup.MarginLayoutParams params = NewsHorizontalAdapter.buildLayoutParams(this);
            for (i = 0; i < Math.min(newsList.size(), count); ++i) {
                news = newsList.get(i);
                imgUrl = NewsHorizontalAdapter.getThumbnailUrl(news, params, retina);
                ImageCacheManager.getInstance(this).getMemoryLoader().get(imgUrl, new NewsImageCallback(this));
            }
        }
        // Runs even for a null or empty list; NewsSaveTask turns null into a failure.
        new NewsSaveTask(this).execute(new NewsPOJO.List[]{newsList});
    }

    private void onSliderLoaded(SliderPOJO.List sliderList) {
        SliderPOJO slider;
        String imgUrl;
        int i;
        if (sliderList != null && sliderList.size() > 0) {
            // Prefetches 4 slider photos on tablets, 2 elsewhere.
            int count = ScreenInsets.isTablet(this, false) ? 4 : 2;
            for (i = 0; i < Math.min(sliderList.size(), count); ++i) {
                slider = sliderList.get(i);
                imgUrl = slider.getPhotoUrl();
                // Items whose photo URL does not match Patterns.WEB_URL are skipped, but they
                // still count toward the limit.
                if (!Patterns.WEB_URL.matcher(imgUrl).matches()) continue;
                ImageCacheManager.getInstance(this).getMemoryLoader().get(imgUrl, new SliderImageCallback(this));
            }
        }
        // Runs even for a null or empty list; SliderSaveTask turns null into a failure.
        new SliderSaveTask(this).execute(new SliderPOJO.List[]{sliderList});
    }

    public final void checkConnection(boolean isCheckOnline) {
        // Returns early while a dialog is already showing, so a second failure does not stack
        // another dialog.
        if (this.dialog != null && this.dialog.isShowing()) {
            return;
        }
        if (SplashscreenActivity.this.isFinishing()) {
            return;
        }
        // Returns early unless the activity is at least started: init runs inside onResume, before
        // the state is RESUMED, and a failed request arrives after it; the dialog waits for RESUMED.
        if (!SplashscreenActivity.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        // The check result picks the dialog. If the internet works, it shows a server error with a
        // retry button. If not, it shows the no-internet message with a Wi-Fi settings button,
        // titled internet_error when init found the device offline and other_error after a failed
        // request.
        new ConnectivityHelper.InternetCheckTask(internetOk -> {
            int titleResId;
            int messageResId;
            if (internetOk) {
                titleResId = R.string.server_error;
                messageResId = R.string.activity_splash_dialog_no_server_conn;
            } else {
                titleResId = isCheckOnline ? R.string.internet_error : R.string.other_error;
                messageResId = R.string.activity_splash_dialog_no_internet;
            }
            // Effectively final copies so the lambda can capture them.
            int title = titleResId;
            int message = messageResId;
            // The dialog is shown from the UI thread whatever thread the check reports on.
            SplashscreenActivity.this.runOnUiThread(() -> SplashscreenActivity.this.showErrorDialogIfPossible(title, message, internetOk));
        });
    }

    private void showErrorDialogIfPossible(int titleResId, int messageResId, boolean canRetry) {
        // Re-checked because the dialog, finishing state or lifecycle may have changed while the
        // internet check ran.
        if ((this.dialog == null || !this.dialog.isShowing()) && !this.isFinishing() && this.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            this.showErrorDialog(titleResId, messageResId, canRetry);
        }
    }

    /**
     * Called from many callbacks (tasks, cookie probe, configuration change), so it is
     * synchronized. Each guard returns until its flag is set, and the last caller to complete a
     * step performs the launch.
     */
    public final synchronized void launchWhenReady() {
        if (this.splashImageFailed) {
            return;
        }
        if (!this.configSaved) return;
        if (!this.pushResolved) return;
        if (!this.appConfigLoaded) return;
        if (!this.cookiesReady) return;
        if (!this.newsSaved) return;
        if (!this.sliderSaved) {
            return;
        }
        if (this.isFinishing()) {
            return;
        }
        // If no category of type news is stored, the launch is treated as a failure and the error
        // dialog is shown instead.
        if (WidgetCategoryDAO.countAllCategoriesWithKnownType(this.getContentResolver(), "news") <= 0) {
            this.checkConnection(false);
            return;
        }
        this.progressBar.setVisibility(View.GONE);
        Intent launchIntent = new Intent(this, WidgetCategoryActivity.class);
        // Starts the main screen as the root of a fresh task and clears whatever the task held
        // before.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PelbetroActivity.setStartedIndirectly(false);
        // Only one extra is forwarded: a push takes precedence over a forced URL, which takes
        // precedence over an article id.
        if (this.pushMessage != null) {
            launchIntent.putExtra(PushMessagePOJO.class.getSimpleName(), this.pushMessage);
        } else if (this.forcedUrl != null) {
            launchIntent.putExtra(REQ_FORCED_URL, this.forcedUrl);
        } else if (this.articleId >= 0) {
            launchIntent.putExtra(REQ_ARTICLE_ID, this.articleId);
        }
        String shortcutId = this.getIntent().getStringExtra("shortcut_id");
        long shortcutTimestamp = this.getIntent().getLongExtra("shortcut_timestamp", 0L);
        // On API 25 and above the dynamic shortcuts are refreshed. The category and service lists
        // fall back to the database copies when the fields are null or empty.
        if (Build.VERSION.SDK_INT >= 25) {
            ServiceUtils serviceUtils;
            if (this.widgetCategories == null || this.widgetCategories.size() == 0) {
                this.widgetCategories = WidgetCategoryDAO.getCategoriesWithKnownType(this.getContentResolver());
            }
            if (this.webServices == null || this.webServices.size() == 0) {
                this.webServices = WebServiceDAO.getAllServices(this.getContentResolver());
            }
            (serviceUtils = new ServiceUtils(this)).updateDynamicShortcuts(this.widgetCategories, this.webServices);
            if (shortcutId != null) {
                // A timestamp of 0 means none was sent, so the shortcut is always handled.
                // Otherwise it is handled only if that timestamp has not been seen before.
                if (shortcutTimestamp == 0L || !shortcutTimestamps.contains(shortcutTimestamp)) {
                    if (ServiceUtils.isShortcutAvailable(this, shortcutId)) {
                        launchIntent = serviceUtils.handleIncomingIntent(launchIntent);
                    } else {
                        ToastHelper.INSTANCE.showLongResource(this, R.string.shortcut_disabled);
                        serviceUtils.disableShortcut(shortcutId);
                    }
                }
                // Timestamps are recorded only above API 25.
                if (Build.VERSION.SDK_INT > 25 && shortcutTimestamp > 0L) {
                    shortcutTimestamps.add(shortcutTimestamp);
                }
                // The shortcut id is removed so that a later call does not handle it again.
                this.getIntent().removeExtra("shortcut_id");
            }
        } else if (shortcutId != null) {
            if (ServiceUtils.isShortcutAvailable(this, shortcutId)) {
                launchIntent = ServiceUtils.handleShortcutIntent(this, launchIntent, null);
            } else {
                ToastHelper.INSTANCE.showLongResource(this, R.string.shortcut_disabled);
            }
        }
        // The activity starts only while the app reports its screen as active.
        if (!this.isFinishing() && PelbetroApplication.isScreenActive()) {
            AppVersionChecker.INSTANCE.setUpdateAlertShown(this, false);
            this.startActivity(launchIntent);
            this.overridePendingTransition(R.anim.fade_in_move_from_bottom, R.anim.no_anim);
        }
        // The splash finishes only when resumed. Otherwise it stays, and the next onResume runs
        // init again, which repeats the chain and calls this method again.
        if (this.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            this.finish();
        }
    }

    /**
     * Marks news and slider as done without loading them, so the launch waits only for config,
     * push and cookies.
     */
    public final void forceLaunch() {
        this.sliderSaved = true;
        this.newsSaved = true;
        this.launchWhenReady();
    }

    public final void loadConfig() {
        // Sent as -1 when there is no push or its id is negative; for example, a push with id 7
        // sends 7.
        int pushId = this.pushMessage == null || this.pushMessage.getPushId() < 0 ? -1 : this.pushMessage.getPushId();
        ConfigRequest req = new ConfigRequest(this, pushId, this.configCallback, this.failureListener);
        req.setTag("Splashscreen");
        // The request goes on the shared queue with tag Splashscreen, which onStop uses to cancel
        // it.
        ImageCacheManager.getInstance(this).addRequest(req);
        ReportAppWidgetProvider.enqueueUpdate(this, false);
        String appId = AppContextKt.getPushManager(this.getApplicationContext()).getStoredAppId();
        // Traffic queries are queued only when a push app id is stored. PUSH_VIEW is also queued,
        // with the push's production-test flag, when the push id is 0 or more.
        if (TextFormatter.INSTANCE.hasText(appId)) {
            TrafficCheckScheduler checker = TrafficCheckScheduler.getInstance((PelbetroApplication)this.getApplication());
            checker.addQuery(QueryPostMethod.Method.LAST_OPENED, true, new androidx.core.util.Pair<String, String>("app_id", appId));
            if (pushId >= 0) {
                checker.addQuery(QueryPostMethod.Method.PUSH_VIEW, this.pushMessage.getProductionTest(), new androidx.core.util.Pair<String, String>("app_id", appId), new androidx.core.util.Pair<String, String>("id_push", String.valueOf(pushId)));
            }
        }
    }

    public final void loadNewsList() {
        // With a pending push, or with no news category, the news and slider loads are skipped and
        // the launch is forced.
        if (this.newsCategory == null || this.pushMessage != null) {
            this.forceLaunch();
            return;
        }
        NewsWidgetRequest request = new NewsWidgetRequest(this.newsCategory.getName(), 0, this.newsCallback, this.failureListener);
        request.setTag("Splashscreen");
        ImageCacheManager.getInstance(this).addRequest(request);
    }

    public final void loadSliderList() {
        // Same skip rule as loadNewsList, applied to the slider.
        if (this.sliderCategory == null || this.pushMessage != null) {
            this.forceLaunch();
            return;
        }
        SliderRequest request = new SliderRequest(this.sliderCallback, this.failureListener);
        request.setTag("Splashscreen");
        ImageCacheManager.getInstance(this).addRequest(request);
    }

    /**
     * Picks the first category whose type is news; an existing choice is never replaced, and a
     * null list leaves the field unchanged.
     */
    public final void findNewsCategory(ArrayList<WidgetCategoryPOJO> widgetCategories) {
        if (widgetCategories == null) {
            return;
        }
        for (int i = 0; i < widgetCategories.size(); ++i) {
            WidgetCategoryPOJO category = widgetCategories.get(i);
            if (!"news".equals(category.getType()) || this.newsCategory != null) continue;
            this.newsCategory = category;
            break;
        }
    }

    /**
     * Picks the first category whose type is slider; an existing choice is never replaced, and a
     * null list leaves the field unchanged.
     */
    public final void findSliderCategory(ArrayList<WidgetCategoryPOJO> widgetCategories) {
        if (widgetCategories == null) {
            return;
        }
        for (int i = 0; i < widgetCategories.size(); ++i) {
            WidgetCategoryPOJO category = widgetCategories.get(i);
            if (!"slider".equals(category.getType()) || this.sliderCategory != null) continue;
            this.sliderCategory = category;
            break;
        }
    }

    /**
     * On a fresh start the intent action is parsed as a timestamp and recorded. If it was seen
     * before, the extras are ignored and the plain start screen is shown. A null or non-numeric
     * action throws and counts as unseen. For example, action 123 is processed the first time, and
     * a second creation with 123 skips the extras.
     */
    public final void restoreState(Bundle state) {
        boolean showStartScreen = false;
        if (state == null) {
            try {
                long time = Long.parseLong(this.getIntent().getAction());
                List<Long> list = shortcutTimestamps;
                showStartScreen = list.contains(time);
                list.add(time);
            }
            catch (Exception e) {
                showStartScreen = false;
            }
        }
        // Saved state wins over the intent extras on recreation.
        Bundle b = state != null ? state : this.getIntent().getExtras();
        if (b != null && !showStartScreen) {
            int pushId;
            this.pushMessage = b.getParcelable(PushMessagePOJO.class.getSimpleName());
            // When no parcelled message is present but an id_push extra is, the message is rebuilt
            // from the raw extras.
            if (this.pushMessage == null && b.containsKey("id_push")) {
                this.pushMessage = AppContextKt.getPushManager(this.getApplicationContext()).parsePushMessage(b);
            }
            if ((pushId = this.pushMessage != null ? this.pushMessage.getPushId() : -1) < 0 || this.pushMessage.getRedirected()) {
                // no push or already redirected
            } else {
                this.pushResolved = false;
            }
            if (b.containsKey(REQ_FORCED_URL)) {
                this.forcedUrl = b.getString(REQ_FORCED_URL);
            }
            if (b.containsKey(REQ_ARTICLE_ID)) {
                this.articleId = b.getInt(REQ_ARTICLE_ID, -1);
            }
            // The extras are stripped from the intent so they are not read again;
            // onSaveInstanceState carries them across recreation instead.
            this.getIntent().removeExtra(REQ_ARTICLE_ID);
            this.getIntent().removeExtra(REQ_FORCED_URL);
            this.getIntent().removeExtra(PushMessagePOJO.class.getSimpleName());
        }
    }

    public final void showErrorDialog(int titleResId, int messageResId, boolean canRetry) {
        if (this.dialog != null && this.dialog.isShowing()) {
            return;
        }
        if (this.isFinishing()) {
            return;
        }
        if (this.splashImageFailed) {
            return;
        }
        if (this.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
            // The dialog cannot be cancelled, so one of its buttons must be chosen.
            builder.setTitle(titleResId).setMessage(messageResId).setCancelable(false).setPositiveButton(R.string.close, (dialog, which) -> SplashscreenActivity.this.onCloseClicked(dialog, which));
            if (canRetry) {
                builder.setNegativeButton(R.string.activity_splash_dialog_refresh, (dialog, which) -> SplashscreenActivity.this.onRefreshClicked(dialog, which));
            } else {
                builder.setNegativeButton(R.string.activity_splash_dialog_go_to_wifi, (dialog, which) -> SplashscreenActivity.this.onWifiSettingsClicked(dialog, which));
            }
            // A Prod button appears only while a dev host is configured.
            String url = ServerConfig.loadDevHost(this);
            if (url != null) {
                builder.setNeutralButton("Prod", (dialog, which) -> SplashscreenActivity.this.onProdClicked(dialog, which));
            }
            // Without internet the articles saved for offline reading can still be read.
            if (!canRetry && NewsStoredDAO.getStoredCount(getContentResolver()) > 0) {
                // A builder keeps one neutral button, so this one replaces Prod when both apply.
                builder.setNeutralButton(R.string.title_activity_stored, (dialog, which) -> SplashscreenActivity.this.onStoredClicked(dialog, which));
            }
            // Checked again just before showing, since the lifecycle may have moved on.
            if (!this.isFinishing() && this.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                this.dialog = builder.show();
                this.networkMonitor.checkNetworkState();
            }
        }
    }

    private void onCloseClicked(DialogInterface dialog, int which) {
        this.dismissDialog();
        this.finish();
    }

    private void onRefreshClicked(DialogInterface dialog, int which) {
        this.dismissDialog();
        // The retry waits 5000 ms and then runs onConnected, which calls init again; the progress
        // bar only supplies the handler.
        this.progressBar.postDelayed(this::onConnected, 5000L);
    }

    private void onWifiSettingsClicked(DialogInterface dialog, int which) {
        this.dismissDialog();
        Intent wifiSettings = new Intent("android.settings.WIFI_SETTINGS");
        this.startActivity(wifiSettings);
    }

    private void onStoredClicked(DialogInterface dialog, int which) {
        this.dismissDialog();
        this.startActivity(new Intent(this, StoredActivity.class).putExtra("offline_stored", true));
    }

    private void onProdClicked(DialogInterface dialog, int which) {
        this.dismissDialog();
        // Clears the dev host and closes; a long toast asks the user to restart so the new host
        // takes effect.
        ServerConfig.saveDevHost(null, this);
        ToastHelper.INSTANCE.showLong(this, "Zrestartuj aplikacj\u0119");
        this.finish();
    }

    @Override
    public void onConnected() {
        if (SplashscreenActivity.this.isFinishing()) {
            return;
        }
        this.dismissDialog();
        this.init();
    }

    public final void dismissDialog() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        // The dialog is cleared even when it was not showing, so later checks see no dialog.
        this.dialog = null;
    }

    @Override
    public void onDisconnected() {
        if (SplashscreenActivity.this.isFinishing()) {
            return;
        }
        this.networkMonitor.checkNetworkState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When launched from the launcher while the app's task already has another root, this
        // instance does no splash work and finishes. A push in its extras is opened directly when
        // its type yields an intent. Otherwise it is serialized with Gson and handed to
        // PushMessageResolvingWorker.
        if (!this.isTaskRoot() && this.getIntent().hasCategory("android.intent.category.LAUNCHER") && this.getIntent().getAction() != null && this.getIntent().getAction().equals("android.intent.action.MAIN")) {
            if (this.getIntent().hasExtra("id_push")) {
                PushMessagePOJO msg = AppContextKt.getPushManager(this.getApplicationContext()).parsePushMessage(this.getIntent().getExtras());
                if (msg != null) {
                    Intent intent = msg.getIntentForType(this, true);
                    if (intent != null) {
                        this.startActivity(intent);
                    } else {
                        OneTimeWorkRequest req = ((OneTimeWorkRequest.Builder)
                            ((OneTimeWorkRequest.Builder)new OneTimeWorkRequest.Builder(PushMessageResolvingWorker.class)).setInputData(new Data.Builder().putString(PushMessagePOJO.class.getSimpleName(), new Gson().toJson(msg)).putBoolean("startIfNull", false).putBoolean("startWhenInv", true).build()))
                        .build();
                        WorkManager.getInstance(this)
                            .enqueue(req);
                    }
                }
            }
            this.finish();
            return;
        }
        FirebaseCrashlytics.getInstance().setUserId(AppInfo.Companion.getOrCreate(this).getUniqueId());
        PelbetroApplication.fixWebViewDataDirectory(this);
        // WebView remote debugging is enabled only while a dev host is configured.
        WebView.setWebContentsDebuggingEnabled(ServerConfig.loadDevHost(this) != null);
        WebView.enableSlowWholeDocumentDraw();
        this.setContentView(R.layout.activity_splashscreen);
        this.progressBar = this.findViewById(R.id.activity_splashscreen_progressbar);
        ImageView splashImg = this.findViewById(R.id.splash_logo);
        // If the splash drawable fails to load, a fallback message replaces the logo and the
        // progress bar, and the flag blocks both launching and dialogs.
        try {
            splashImg.setImageResource(R.drawable.splash_logo);
        }
        catch (Exception e) {
            this.splashImageFailed = true;
            this.progressBar.setVisibility(View.GONE);
            splashImg.setVisibility(View.GONE);
            this.findViewById(R.id.splash_no_res_msg).setVisibility(View.VISIBLE);
        }
        ((PelbetroApplication)this.getApplication()).getTracker().cleanupOldRecords();
        int opened = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getInt(REQ_OPENED, 0);
        // The counter saturates instead of overflowing: at Integer.MAX_VALUE it stays there rather
        // than wrapping to a negative value.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt(REQ_OPENED, opened != Integer.MAX_VALUE ? opened + 1 : Integer.MAX_VALUE).apply();
        // Created here; onResume attaches this activity as its listener and onPause clears its
        // callback.
        this.networkMonitor = new ConnectivityHelper.NetworkMonitor(this);
        ScreenInsets.applyInsetsListener(this.getWindow());
        this.restoreState(savedInstanceState);
        DarkModeHelper darkHelper = DarkModeHelper.INSTANCE;
        // The saved dark mode is applied only when the current mode differs from it.
        if (!darkHelper.isCurrentMode(this)) {
            darkHelper.applyDarkMode(darkHelper.savedMode(this), this);
        }
    }

    @Override
    public void onDestroy() {
        this.dismissDialog();
        if (this.cookieWebView != null) {
            // The WebView is removed from its parent before destroy.
            ViewGroup probeParent = (ViewGroup) this.cookieWebView.getParent();
            if (probeParent != null) {
                probeParent.removeView(this.cookieWebView);
            }
            this.cookieWebView.destroy();
            this.cookieWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Clears the monitor's callback and dismisses the dialog so that network events and
        // dialogs do not act on a paused screen; WebView cookies are flushed to storage.
        PelbetroApplication.markScreenPaused();
        CallbackReceiver netMonitor = this.networkMonitor;
        if (netMonitor != null) {
            netMonitor.setCallback(null);
        }
        this.dismissDialog();
        super.onPause();
        CookieManager.getInstance().flush();
    }

    @Override
    public void onResume() {
        super.onResume();
        PelbetroApplication.markScreenResumed(this);
        if (this.networkMonitor != null) {
            this.networkMonitor.setListener(this);
        }
        // The cookie probe and the config chain run in parallel, and launchWhenReady waits for
        // both.
        this.loadCookieWebView();
        this.init();
        RateUsDialogs.checkRateUs(this);
        SplashscreenActivity.initAppState(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(REQ_FORCED_URL, this.forcedUrl);
        outState.putInt(REQ_ARTICLE_ID, this.articleId);
        if (this.pushMessage != null) {
            outState.putParcelable(PushMessagePOJO.class.getSimpleName(), this.pushMessage);
        }
    }

    @Override
    public void onStop() {
        // Cancels every in-flight request tagged Splashscreen: config, news or slider.
        ImageCacheManager.getInstance(this).cancelRequest("Splashscreen");
        super.onStop();
    }

    /**
     * If a nic cookie is already stored, cookiesReady becomes true and no probe runs. An existing
     * probe WebView is reused by posting again. Otherwise a hidden 1x1 WebView is built with the
     * app's user agent, images blocked and caching off, placed at index 0 of the layout, and then
     * posted to.
     */
    public final void loadCookieWebView() {
        this.setupCookies();
        this.updateCookieState();
        if (this.cookiesReady) {
            return;
        }
        if (this.cookieWebView != null) {
            this.postCookieProbe(this.cookieWebView);
            return;
        }
        WebView webView = new LollipopFixedWebView(this);
        this.cookieWebView = webView;
        String userAgent = AppInfo.Companion.getOrCreate(this).getAgentString();
        webView.getSettings().setUserAgentString(userAgent);
        webView.setWebViewClient(new WebViewClient() {
            // stateCodes records the cookie state of the first three checks; pageLoadCount counts
            // every check.
            public int[] stateCodes;
            public int pageLoadCount;
            {
                this.stateCodes = new int[3];
                this.pageLoadCount = 0;
            }

            private void retryCheck(WebView view) {
                this.checkCookies(view);
            }

            private void postCheck(WebView view) {
                SplashscreenActivity.this.runOnUiThread(() -> this.retryCheck(view));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.clearCache(true);
                // The check runs 200 ms after the page finishes, then hops to the UI thread.
                view.postDelayed(() -> this.postCheck(webView), 200L);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error also counts as a check, so a failing server cannot leave the probe
                // waiting.
                this.checkCookies(view);
            }

            public final void checkCookies(WebView view) {
                boolean hasNicCookie = updateCookieState();
                boolean hasZeroCookie = hasZeroCookie();
                // On the first check only, cookie setup and third-party cookies are applied again.
                if (this.pageLoadCount == 0) {
                    SplashscreenActivity.setupCookiesFor(SplashscreenActivity.this);
                    CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
                }
                // Bit-style code: 2 for the nic cookie plus 1 for the zero cookie. For example,
                // only zero gives 1 and both give 3.
                int state = (hasNicCookie ? 2 : 0) + (hasZeroCookie ? 1 : 0);
                if (this.pageLoadCount < this.stateCodes.length) {
                    this.stateCodes[this.pageLoadCount] = state;
                }
                ++this.pageLoadCount;
                // updateCookieState above already set cookiesReady; once it is ready, images and
                // the default cache are restored and a launch is tried.
                if (isCookiesReady(SplashscreenActivity.this)) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                    view.getSettings().setBlockNetworkImage(false);
                    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    SplashscreenActivity.tryLaunch(SplashscreenActivity.this);
                } else if (this.pageLoadCount <= 3) {
                    SplashscreenActivity.postCookieProbeFor(SplashscreenActivity.this, view);
                } else {
                    SplashscreenActivity.setCookiesReady(SplashscreenActivity.this, true);
                    try {
                        this.logCookieState();
                    }
                    catch (Exception e) {
                        // ignore
                    }
                    view.getSettings().setLoadsImagesAutomatically(true);
                    view.getSettings().setBlockNetworkImage(false);
                    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    SplashscreenActivity.tryLaunch(SplashscreenActivity.this);
                }
            }

            public final void logCookieState() {
                String cookieStr = CookieManager.getInstance().getCookie("https://" + ServerConfig.getApiBaseUrl() + "void");
                TextFormatter textFormatter = TextFormatter.INSTANCE;
                String cookieValue = textFormatter.hasText(cookieStr) ? textFormatter.extractZeroCookie(cookieStr) : null;
                // Logs only a short prefix of the zero cookie: min(8, length / 4) characters. For
                // example, a 20-character value gives 5 and a 40-character value gives 8.
                String cookiePiece = textFormatter.hasText(cookieValue) ? cookieValue.substring(0, Math.min(8, cookieValue.length() / 4)) : null;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < this.stateCodes.length; ++i) {
                    sb.append(this.stateCodes[i]).append(" ");
                }
                // Space-joined codes such as 0 1 3; slots for checks that never ran stay 0.
                String statesStr = new StringBuilder(sb.toString().trim()).toString();
                String msg = "tsi nic cookie NOT set. params: cookie length " + (cookieStr != null ? String.valueOf(cookieStr.length()) : "null") + ", states " + statesStr;
                if (cookiePiece != null) {
                    msg = msg + ", piece of zero: " + cookiePiece;
                }
                if (ConnectivityHelper.INSTANCE.isCellular(SplashscreenActivity.this)) {
                    msg = msg + ", connection: mobile";
                } else if (ConnectivityHelper.INSTANCE.isWifi(SplashscreenActivity.this)) {
                    msg = msg + ", connection: Wi-Fi";
                } else if (ConnectivityHelper.INSTANCE.isEthernet(SplashscreenActivity.this)) {
                    msg = msg + ", connection: cable/ethernet";
                }
                // Tries an IPv4 address first and falls back to IPv6.
                String localIp = SplashscreenActivity.getLocalIpAddress(true);
                if (!textFormatter.hasText(localIp)) {
                    localIp = SplashscreenActivity.getLocalIpAddress(false);
                }
                if (textFormatter.hasText(localIp)) {
                    msg = msg + ", ip: " + localIp;
                }
                // Recorded as a non-fatal Throwable, not thrown.
                FirebaseCrashlytics.getInstance().recordException(new Throwable(msg));
            }
        });
        webView.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
        webView.getSettings().setLoadsImagesAutomatically(false);
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        RelativeLayout parent = this.findViewById(R.id.activity_splashscreen_layout);
        parent.addView(webView, 0);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        this.setupCookies();
        this.postCookieProbe(webView);
    }

    public final void postCookieProbe(WebView webView) {
        // Sends an empty POST body to the API base URL followed by void, only so that the server
        // can set cookies.
        String url = "https://" + ServerConfig.getApiBaseUrl() + "void";
        webView.postUrl(url, "".getBytes());
    }

    /**
     * Has a side effect: it overwrites cookiesReady, setting it true only when the cookie string
     * holds a non-empty nic cookie.
     */
    public final boolean updateCookieState() {
        String cookieStr = CookieManager.getInstance().getCookie("https://" + ServerConfig.getApiBaseUrl() + "void");
        boolean ready = false;
        if (TextFormatter.INSTANCE.hasText(cookieStr)) {
            String nic = TextFormatter.INSTANCE.extractNicCookie(cookieStr);
            if (TextFormatter.INSTANCE.hasText(nic)) {
                ready = true;
            }
        }
        this.cookiesReady = ready;
        return ready;
    }

    public final boolean hasZeroCookie() {
        String cookieStr = CookieManager.getInstance().getCookie("https://" + ServerConfig.getApiBaseUrl() + "void");
        if (TextFormatter.INSTANCE.hasText(cookieStr)) {
            String zero = TextFormatter.INSTANCE.extractZeroCookie(cookieStr);
            return TextFormatter.INSTANCE.hasText(zero);
        }
        return false;
    }

    /**
     * Installs a java.net CookieManager backed by PersistentCookieStore only when no default
     * handler exists, accepting cookies from the original server. It then enables WebView cookies,
     * file-scheme cookies and legacy sync, and flushes.
     */
    public final void setupCookies() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new java.net.CookieManager(new PersistentCookieStore(this.getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        }
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().flush();
    }

    public static String getLocalIpAddress(boolean useIpv4) {
        return SplashscreenActivity.getLocalIp(useIpv4);
    }

    /**
     * Returns the first non-loopback address of the requested family; an address counts as IPv4
     * when it contains no colon. An IPv6 address loses its % scope suffix and is uppercased, so
     * fe80::1%wlan0 gives FE80::1. It returns an empty string when nothing matches or any error is
     * thrown.
     */
    public static String getLocalIp(boolean useIpv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface netIf : interfaces) {
                List<InetAddress> addrs = Collections.list(netIf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (addr.isLoopbackAddress()) continue;
                    String host = addr.getHostAddress();
                    boolean isIpv4 = host.indexOf(':') < 0;
                    if (useIpv4) {
                        if (!isIpv4) continue;
                        return host;
                    }
                    if (isIpv4) continue;
                    int i = host.indexOf('%');
                    return i < 0 ? host.toUpperCase() : host.substring(0, i).toUpperCase();
                }
            }
        }
        catch (Throwable throwable) {
            // ignore
        }
        return "";
    }

    /**
     * Static accessors let the save tasks and the WebView client read and write this activity's
     * fields; each setter returns the value it stored.
     */
    public static ArrayList<WebServicePOJO> getWebServices(SplashscreenActivity activity) {
        return activity.webServices;
    }

    public static ArrayList<WidgetCategoryPOJO> getWidgetCategories(SplashscreenActivity activity) {
        return activity.widgetCategories;
    }

    public static Response.ErrorListener getFailureListener(SplashscreenActivity activity) {
        return activity.failureListener;
    }

    public static PushMessagePOJO getPushMessage(SplashscreenActivity activity) {
        return activity.pushMessage;
    }

    public static boolean isCookiesReady(SplashscreenActivity activity) {
        return activity.cookiesReady;
    }

    public static WidgetCategoryPOJO getSliderCategory(SplashscreenActivity activity) {
        return activity.sliderCategory;
    }

    public static WidgetCategoryPOJO getNewsCategory(SplashscreenActivity activity) {
        return activity.newsCategory;
    }

    public static ArrayList<WebServicePOJO> setWebServices(SplashscreenActivity activity, ArrayList<WebServicePOJO> list) {
        activity.webServices = list;
        return list;
    }

    public static ArrayList<WidgetCategoryPOJO> setWidgetCategories(SplashscreenActivity activity, ArrayList<WidgetCategoryPOJO> list) {
        activity.widgetCategories = list;
        return list;
    }

    public static PushMessagePOJO setPushMessage(SplashscreenActivity activity, PushMessagePOJO msg) {
        activity.pushMessage = msg;
        return msg;
    }

    public static boolean setCookiesReady(SplashscreenActivity activity, boolean ready) {
        activity.cookiesReady = ready;
        return ready;
    }

    public static boolean setAppConfigLoaded(SplashscreenActivity activity, boolean loaded) {
        activity.appConfigLoaded = loaded;
        return loaded;
    }

    public static boolean setConfigSaved(SplashscreenActivity activity, boolean saved) {
        activity.configSaved = saved;
        return saved;
    }

    public static boolean setNewsSaved(SplashscreenActivity activity, boolean saved) {
        activity.newsSaved = saved;
        return saved;
    }

    public static boolean setSliderSaved(SplashscreenActivity activity, boolean saved) {
        activity.sliderSaved = saved;
        return saved;
    }

    public static boolean setPushResolved(SplashscreenActivity activity, boolean resolved) {
        activity.pushResolved = resolved;
        return resolved;
    }

    public static void startNewsLoad(SplashscreenActivity activity) {
        activity.loadNewsList();
    }

    public static void selectNewsCategory(SplashscreenActivity activity, ArrayList<WidgetCategoryPOJO> categories) {
        activity.findNewsCategory(categories);
    }

    public static void selectSliderCategory(SplashscreenActivity activity, ArrayList<WidgetCategoryPOJO> categories) {
        activity.findSliderCategory(categories);
    }

    public static void startSliderLoad(SplashscreenActivity activity) {
        activity.loadSliderList();
    }

    public static void postCookieProbeFor(SplashscreenActivity activity, WebView webView) {
        activity.postCookieProbe(webView);
    }

    public static void setupCookiesFor(SplashscreenActivity activity) {
        activity.setupCookies();
    }

    /**
     * Entry point used by the save tasks and the cookie probe to attempt the launch.
     */
    public static void tryLaunch(SplashscreenActivity activity) {
        activity.launchWhenReady();
    }
}
