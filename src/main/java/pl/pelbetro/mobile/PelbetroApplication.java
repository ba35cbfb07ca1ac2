/*
 * Sets up the process at startup and sends analytics events. onCreate runs a fixed sequence: it
 * reads the feature flags from shared preferences, starts Firebase and registers activity
 * tracking, creates the stats database and the traffic check scheduler, and sets up cookies,
 * traffic tagging and the WebView data directory. It then creates the notification channels,
 * updates the security provider and starts a one-shot text-to-speech availability check. Most
 * EventTracker methods build a Bundle of trm_-prefixed parameters and pass it to logEvent, which
 * uses the lazily created FirebaseAnalytics instance; screen openings go to the StatsDatabase
 * instead. Static fields hold process-wide state: the feature flags, TTS availability, and keys
 * for the current and last resumed screen along with the time of the last pause.
 */
package pl.pelbetro.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.gson.Gson;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.analytics.tracking.EventTracker;
import app.analytics.tracking.StatsDatabase;
import app.article.fragment.WebViewFragment;
import app.article.fragment.WidgetCategoryFragment;
import app.util2.BottomNavManager;
import app.util2.NotificationChannelManager;
import app.util2.RateUsDialogs;
import app.util2.TextFormatter;
import app.util2.TrafficCheckScheduler;

import pl.pelbetro.mobile.activity.AdsUpdateActivity;
import pl.pelbetro.mobile.activity.AlertActivity;
import pl.pelbetro.mobile.activity.ArticleActivity;
import pl.pelbetro.mobile.activity.ArticleSingleActivity;
import pl.pelbetro.mobile.activity.CategoryActivity;
import pl.pelbetro.mobile.activity.GalleryActivity;
import pl.pelbetro.mobile.activity.GalleryListActivity;
import pl.pelbetro.mobile.activity.PushListActivity;
import pl.pelbetro.mobile.activity.ServicesListActivity;
import pl.pelbetro.mobile.activity.SplashscreenActivity;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.activity.VideoActivity;
import pl.pelbetro.mobile.activity.WebViewActivity;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import pl.pelbetro.mobile.activity.fragment.PushListFragment;
import pl.pelbetro.mobile.activity.fragment.ServicesListFragment;
import pl.pelbetro.mobile.activity.settings.AboutActivity;
import pl.pelbetro.mobile.activity.settings.FontsActivity;
import pl.pelbetro.mobile.activity.settings.PushSettingsActivity;
import pl.pelbetro.mobile.activity.settings.SettingsActivity;
import pl.pelbetro.mobile.activity.webview.SearchResultActivity;
import pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider;
import pl.pelbetro.mobile.model.db.dao.WebServiceDAO;
import pl.pelbetro.mobile.model.pojo.FeatureFlagsPOJO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.webkit.PersistentCookieStore;

/**
 * Application object for the app.
 */
public class PelbetroApplication extends Application implements EventTracker {

    /**
     * Assigned in onCreate after initSdks and null before that, so getNotificationChannelManager
     * and registerPushIfAvailable only work once onCreate has run.
     */
    public NotificationChannelManager notificationChannelManager  = null;
    /**
     * Receives every recordScreenOpened call. It is assigned after initFirebase registers the
     * lifecycle callbacks, but those callbacks use it only when an activity resumes, and that
     * happens after Application.onCreate returns.
     */
    public StatsDatabase tracker  = null;
    /**
     * Obtained from TrafficCheckScheduler.getInstance and handed out through the synchronized
     * getConfigManager.
     */
    public TrafficCheckScheduler configManager   = null;
    /**
     * Filled in lazily by getFirebaseAnalytics. trackScreen reads the field directly, so it
     * depends on getFirebaseAnalytics having run already; initFirebase makes that call during
     * onCreate.
     */
    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Process-wide cache of the flags. loadFeatureFlags fills it only while it is null, and
     * saveFeatureFlags replaces it and also writes it to preferences.
     */
    public static FeatureFlagsPOJO featureFlags = null;
    /**
     * Stays false until the TTS check's onInit callback decides otherwise, so anything read before
     * that callback sees false.
     */
    public static boolean ttsAvailable = false;
    /**
     * Non-null only while the availability check is running; onInit shuts the engine down and
     * clears this field.
     */
    public static TextToSpeech textToSpeech;

    /**
     * Time of the last screen pause, in milliseconds.
     */
    public static long lastPauseTime = 0;

    /**
     * String form of the currently resumed activity; the first one is cleared when a screen is paused.
     */
    public static String currentScreenKey, resumedScreenKey;

    /**
     * Sets up cookies, traffic stats tagging and the WebView data directory.
     */
    public final synchronized void initSdks() {
        // TrafficStats.setThreadStatsTag tags only the calling thread, so when this runs from
        // onCreate the tag applies to the main thread; other threads would need to call
        // setTrafficStatsTag themselves.
        setupCookies();
        setTrafficStatsTag();
        // The WebView data directory suffix has to be set before any WebView is created in the
        // process, which is why this runs inside onCreate before any activity can open a WebView.
        fixWebViewDataDirectory(PelbetroApplication.this);
    }

    /**
     * Gives WebView a separate data directory when running in a secondary process.
     */
    public static synchronized void fixWebViewDataDirectory(Context base) {
        // WebView.setDataDirectorySuffix exists only from API 28, so older devices skip the whole
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getCurrentProcessName(base);
            String packageName = base.getPackageName();
            // In the main process the process name equals the package name and nothing changes. A
            // secondary process, such as one named after the package plus a colon suffix, gets its
            // full name as the suffix. A null name also fails this equality test, so it reaches
            // the call below, whose exceptions are caught.
            if (!packageName.equals(processName)) {
                try {
                    WebView.setDataDirectorySuffix(processName);
                } catch (Exception e) {
                    // Just catch the exception to be sure not to break existing behavior.
                }
            }
        }
    }

    /**
     * Finds the entry for this process's pid among the running app processes. Returns null when
     * there is no ActivityManager, the process list is null, or no entry has a matching pid. The
     * method is static synchronized, so it locks on the class.
     */
    public static synchronized String getCurrentProcessName(Context context) {
        int processId = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pid == processId) {
                        // The first entry whose pid matches is returned; the rest of the list is
                        // not checked.
                        return process.processName;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Initialize Firebase
     */
    public final synchronized void initFirebase() {
        // The default FirebaseApp must exist before FirebaseAnalytics.getInstance runs in the next
        // line.
        FirebaseApp.initializeApp(this);
        // This first call to getFirebaseAnalytics creates the instance and sets its user
        // properties, including a content resolver query for web services, all on the thread that
        // runs onCreate.
        getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
        // The callbacks are registered during onCreate, so the very first resumed activity is
        // already recorded.
        registerActivityTracking();
    }

    /**
     * Tracks every resumed activity as a screen, unless the activity turns automatic tracking off.
     */
    public final synchronized void registerActivityTracking() {
        // Only onActivityResumed does any work; the other lifecycle callbacks are left empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            // This runs on every resume, not only the first, so coming back to a screen records
            // another opening in the stats database.
            @Override
            public void onActivityResumed(Activity activity) {
                // Activities that are not PelbetroActivity are always tracked. A
                // PelbetroActivity can opt out and track itself.
                boolean perform = activity instanceof PelbetroActivity ?
                        ((PelbetroActivity) activity).autoActivityTracking() : true;
                if (perform) {
                    // The derived title is passed along, but only the class simple name reaches
                    // the stats database in recordScreenOpened.
                    recordScreenOpened(activity, getScreenTitle(activity), null);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

        });
    }

    /**
     * This method derives single screen title.
     * @param activity the activity shown.
     * @return the screen title.
     */
    public static String getScreenTitle(Activity activity) {
        // Compares class simple names rather than class objects, and checks them in order with the
        // first match winning. A subclass with a different simple name falls through to the later
        // checks or to the fallback.
        String simpleName = activity.getClass().getSimpleName();
        if (simpleName.equals(AlertActivity.class.getSimpleName())) {
            return "Dodaj raport";
        }

        if (simpleName.equals(AdsUpdateActivity.class.getSimpleName())) {
            return "Ogłoszenia: zaktualizuj aplikacje";
        }

        if (simpleName.equals(GalleryActivity.class.getSimpleName())) {
            return "Galeria zdjec";
        }

        if (simpleName.equals(GalleryListActivity.class.getSimpleName())) {
            return "Galeria zdjec pionowa";
        }

        if (simpleName.equals(PushListActivity.class.getSimpleName())) {
            return "Lista powiadomień";
        }

        if (simpleName.equals(ServicesListActivity.class.getSimpleName())) {
            return "Lista serwisów";
        }

        if (simpleName.equals(SplashscreenActivity.class.getSimpleName())) {
            return "Ekran startowy";
        }

        if (simpleName.equals(VideoActivity.class.getSimpleName())) {
            return "Video";
        }

        if (simpleName.equals(WidgetCategoryActivity.class.getSimpleName())) {
            return "Ekran glowny";
        }

        if (simpleName.equals(AboutActivity.class.getSimpleName())) {
            return "O aplikacji";
        }

        if (simpleName.equals(FontsActivity.class.getSimpleName())) {
            return "Ustawienia czcionki";
        }

        if (simpleName.equals(PushSettingsActivity.class.getSimpleName())) {
            return "Ustawienia powiadomień";
        }

        if (simpleName.equals(SettingsActivity.class.getSimpleName())) {
            return "Ustawienia";
        }

        if (simpleName.equals(ServicesListActivity.class.getSimpleName())) {
            return "Ustawienia listy serwisów";
        }

        if (simpleName.equals(CategoryActivity.class.getSimpleName())) {
            return "Informacje kategoria";
        }
        // Both article activities report one shared title.
        if (simpleName.equals(ArticleActivity.class.getSimpleName()) || simpleName.equals(ArticleSingleActivity.class.getSimpleName())) {
            return "Informacje";
        }

        if (simpleName.equals(SearchResultActivity.class.getSimpleName())) {
            return "Search";
        }

        // Unlike the checks above, this is an instanceof test, so any subclass of WebViewActivity
        // not matched earlier by name gets "WebView". Because SearchResultActivity is tested by
        // name before this point, it keeps "Search" even if it extends WebViewActivity.
        if (activity instanceof WebViewActivity) {
            return "WebView";
        }
        // Fallback for unlisted activities: an activity class named FooActivity yields
        // "FooActivity".
        return simpleName;
    }

    /**
     * This method derives screen titles for multi-pane activities.
     * @param fragment the fragment shown.
     * @return the fragment title.
     */
    public static String getFragmentTitle(Fragment fragment) {
        // Checks use instanceof, so subclasses of these fragments share the same title, and the
        // first matching check decides.
        if (fragment instanceof WidgetCategoryFragment) {
            return "Ekran glowny";
        }
        if (fragment instanceof ServicesListFragment) {
            // The isAdded and non-null checks run before the cast. A ServicesListFragment hosted
            // in a ServicesListActivity takes that activity's title from getScreenTitle; a
            // detached fragment, or one hosted in any other activity, gets the fixed list title.
            return (fragment.isAdded() && fragment.getActivity() != null &&
                    (fragment.getActivity() instanceof ServicesListActivity)) ?
                    getScreenTitle(fragment.getActivity()) : "Lista serwisów";
        }
        if (fragment instanceof PushListFragment) {
            return "Lista powiadomień";
        }
        if (fragment instanceof WebViewFragment) {
            return "WebView";
        }
        // Any other fragment is reported by its class simple name.
        return fragment.getClass().getSimpleName();
    }

    /**
     * This is a helper concerning threads tagging.
     */
    public static void setTrafficStatsTag() {
        // The tag covers sockets opened by the calling thread after this call; traffic from other
        // threads is not tagged unless they call this as well.
        TrafficStats.setThreadStatsTag(12345);
    }

    /**
     * Reports the result of the last finished availability check, and false while a check is still
     * pending or has never run.
     */
    public static boolean isTtsAvailable() {
        return ttsAvailable;
    }

    /**
     * The in-memory cache changes at once, while the preference write happens asynchronously
     * through apply. Saving null stores a null string, which SharedPreferences treats as removing
     * the key, so the next loadFeatureFlags returns a fresh default FeatureFlagsPOJO.
     */
    public static void saveFeatureFlags(FeatureFlagsPOJO flags, Context context) {
        PelbetroApplication.featureFlags = flags;
        String json = flags == null ? null :  new Gson().toJson(PelbetroApplication.featureFlags);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("feature_flags", json).apply();
    }

    /**
     * Whether a screen is currently resumed.
     */
    public static boolean isScreenActive() {
        // True between markScreenResumed and the next markScreenPaused.
        return currentScreenKey != null;
    }

    public static boolean isActivityResumed(Activity activity) {
        // resumedScreenKey is not cleared on pause, so this stays true for the last resumed
        // activity even after it pauses, until another activity calls markScreenResumed. The match
        // compares the toString values of the activities.
        return resumedScreenKey != null && activity.toString().equals(resumedScreenKey);
    }

    public static void markScreenPaused() {
        // The time is recorded before the key is cleared, so wasRecentlyPaused measures from the
        // moment of this pause.
        lastPauseTime = System.currentTimeMillis();
        currentScreenKey = null;
    }

    /**
     * Both keys get the same string. Only currentScreenKey is cleared again on pause.
     */
    public static void markScreenResumed(Activity activity) {
        currentScreenKey = activity.toString();
        resumedScreenKey = activity.toString();
    }

    /**
     * @return whether the last screen pause happened less than 500 ms ago.
     */
    public static boolean wasRecentlyPaused() {
        long time = System.currentTimeMillis();
        // Example: a pause recorded at 10 000 ms and checked at 10 300 ms gives 300 < 500, so
        // true; checked at 10 600 ms it gives false. With lastPauseTime still 0 the difference is
        // the current wall-clock time, so the result is false.
        return time - lastPauseTime < 500;
    }

    /**
     * Creates a TextToSpeech engine only to find out whether Polish is available, stores the
     * answer in ttsAvailable, runs onComplete and then releases the engine. onComplete may be
     * null.
     */
    public static void initTextToSpeech(Context context, Runnable onComplete) {

        try {
            // When the class cannot be loaded, availability is set to false and the method returns
            // without ever calling onComplete.
            Class.forName("android.speech.tts.TextToSpeech");
        } catch (ClassNotFoundException e) {
            ttsAvailable = false;
            return;
        }
        // The constructor returns before initialisation finishes, and the engine reports back
        // later through onInit, which reads the static field assigned here.
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // isLanguageAvailable returns 0, 1 or 2 when the language is supported at some
                    // level, and negative codes for missing data or no support, so the >= 0 test
                    // counts any level of support as available.
                    Locale locale = Locale.forLanguageTag("pl");
                    try {
                        ttsAvailable = textToSpeech.isLanguageAvailable(locale) >= 0;
                    } catch (Exception e) {
                        ttsAvailable = false;
                    }
                } else {
                    ttsAvailable = false;
                }
                // Runs after ttsAvailable is final for this check, whether the check succeeded or
                // not, and before the engine is shut down.
                if (onComplete != null) {
                    onComplete.run();
                }
                // the engine was only needed for the availability check
                if (null != textToSpeech) {
                    // The field is cleared after shutdown, so a later call to initTextToSpeech
                    // creates a new engine instead of reusing the old one.
                    textToSpeech.stop();
                    textToSpeech.shutdown();
                    textToSpeech = null;
                }

            }
        });

    }

    /**
     * Returns the cached flags when present. Otherwise it reads the stored JSON, falling back to a
     * new default FeatureFlagsPOJO when nothing is stored.
     */
    public static FeatureFlagsPOJO loadFeatureFlags(Context context) {
        if (null == featureFlags) {
            String json;
            try {
                // A failure while reading preferences caches a default instance and returns it, so
                // later calls do not retry the read.
                json = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("feature_flags", null);
            } catch (Exception e) {
                featureFlags = new FeatureFlagsPOJO();
                return featureFlags;
            } catch (Throwable t) {
                featureFlags = new FeatureFlagsPOJO();
                // For Errors and other non-Exception throwables, the default is cached first and
                // the throwable is rethrown, so later calls still get a non-null value.
                throw t;
            }
            // The JSON is parsed outside the try block, so a Gson JsonSyntaxException from
            // malformed stored JSON reaches the caller and leaves the cache null.
            featureFlags = json == null ? new FeatureFlagsPOJO() : new Gson().fromJson(json, FeatureFlagsPOJO.class);
        }
        return featureFlags;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Flags are loaded before anything else, so from here on the cache is non-null unless
        // parsing failed or saveFeatureFlags later sets it to null.
        loadFeatureFlags(this);
        // Creates the Firebase app and analytics instance and registers the lifecycle callbacks,
        // which use tracker only after onCreate has assigned it below.
        initFirebase();
        tracker  = new StatsDatabase(this);
        configManager = TrafficCheckScheduler.getInstance(this);
        // Runs inside onCreate, so the WebView data directory suffix is in place before any
        // activity can create a WebView.
        initSdks();
        notificationChannelManager = new NotificationChannelManager(this);
        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
        try {
            // installIfNeeded updates the security provider through Google Play services and runs
            // synchronously on this thread. If it throws, startup continues with the platform
            // provider.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (Exception e) {
            //Do nothing.
        }
        // With a null callback this only sets ttsAvailable when the engine reports back.
        initTextToSpeech(getApplicationContext(), null);
    }


    @Override
    public void onTrimMemory(int level) {
        // Only delegates to the framework; nothing is released here.
        super.onTrimMemory(level);
    }

    /**
     * Associates a cookie handler to the application.
     */
    public synchronized void setupCookies() {
        // A default handler that is already installed is kept. Otherwise cookies are stored in the
        // PersistentCookieStore and accepted only from the server that set them, under
        // CookiePolicy.ACCEPT_ORIGINAL_SERVER.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        }
        // Called on every setupCookies call; CookieSyncManager.createInstance keeps a single
        // instance per process.
        CookieSyncManager.createInstance(this);
    }

    @Override
    public synchronized void onMottoReaction(int id, MottoReaction reactionDescription) {
        // A null reaction logs nothing.
        if (null == reactionDescription) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("trm_motto_id", id);

        // The action text is whatever toString returns for the reaction value.
        bundle.putString("trm_action", reactionDescription.toString());
        logEvent("Motto_Voting_button_clicked", bundle);
    }

    @Override
    public void trackArticleShown(String url, int articleId) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putString("trm_url", url);
        logEvent("Article__Article_shown", bundle);
    }

    @Override
    public void trackVideoCompression(long before, long after) {
        // Integer division truncates both sizes to whole kB: 5 000 000 bytes becomes 4882 and 2
        // 048 000 becomes 2000, so compressed is true. Two sizes inside the same kB, such as 1500
        // and 1800 bytes, both become 1 and are reported as not compressed.
        before = before / 1024L;
        after = after / 1024L;
        Bundle bundle = new Bundle();
        bundle.putBoolean("trm_compressed", before != after);
        bundle.putInt("trm_size_in_kB", (int) after);
        logEvent("Alert__Sending_video_params", bundle);
    }

    @Override
    public void trackReportWidgetAdded() {
        Bundle bundle = new Bundle();
        logEvent("Widget_Report__Widget_added", bundle);
    }

    @Override
    public void trackReportWidgetRemoved() {
        // The event carries an empty bundle, the same as trackReportWidgetAdded.
        logEvent("Widget_Report__Widget_removed", new Bundle());
    }

    @Override
    public void trackReportWidgetItemPicked(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("trm_url", url);
        logEvent("Widget_Report__Single_item_picked", bundle);
    }

    @Override
    public void trackBottomNavEdit(String serviceType, boolean added) {
        // A null service type logs nothing, so no event is recorded without a type.
        if (serviceType == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_type", serviceType);
        bundle.putString("trm_action", added ? "added to bottom navigation" : "removed from bottom navigation");
        logEvent("Services_list__Editing", bundle);
    }

    @Override
    public void trackPushListRequested(boolean isRefresh) {
        // The event name is built from two concatenated parts: for isRefresh true it becomes
        // "Push_list__Requested_refreshRequested refresh", and for false
        // "Push_list__Requested_load_moreRequested load more".
        logEvent("Push_list__Requested_" + (isRefresh ? "refresh" : "load_more") + "Requested " + (isRefresh ? "refresh" : "load more"), new Bundle());
    }

    @Override
    public void trackServicesListItemPicked(String serviceType, boolean newWindowOpened) {
        if (serviceType == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_type", serviceType);
        bundle.putBoolean("trm_new_window_opened", newWindowOpened);
        logEvent("Services_list__Single_item_picked", bundle);
    }

    @Override
    public void trackServicesEditEnabled(boolean fromFooter) {
        Bundle bundle = new Bundle();
        // The action text records where editing was enabled from, for example "editing enabled
        // using footer" when fromFooter is true.
        bundle.putString("trm_action", "editing enabled " + (fromFooter ? "using footer" : "using prompt button"));
        logEvent("Services_list__Editing", bundle);
    }

    @Override
    public void trackMainVoiceRecognized(int textLength, int wordsCount, boolean locationAutoEnabled) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_recognized_text_length", textLength);
        bundle.putInt("trm_words_count", wordsCount);
        bundle.putBoolean("trm_location_autoenabled", locationAutoEnabled);
        logEvent("Main__Voice_recognized", bundle);
    }

    @Override
    public void trackReportVoiceRecognized(int textLength, int wordsCount, boolean dynamicWidget) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_recognized_text_length", textLength);
        bundle.putInt("trm_words_count", wordsCount);
        bundle.putBoolean("trm_dynamic_widget", dynamicWidget);
        logEvent("Alert__Voice_recognized", bundle);
    }

    @Override
    public void trackReportPhoneCallPicked(boolean textFilled, boolean mediaAttached) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("trm_content_text_field_filled", textFilled);
        bundle.putBoolean("trm_any_media_attached", mediaAttached);
        logEvent("Alert__Phone_call_picked", bundle);
    }

    @Override
    public void trackContestAnswersSent(int articleId, int contestId) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putInt("trm_contest_id", contestId);
        logEvent("Article__Contest_answers_sent", bundle);
    }

    @Override
    public void trackPushListItemPicked(int pushId) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_push_id", pushId);
        logEvent("Push_list__Single_item_picked", bundle);
    }

    @Override
    public void trackMultiWindowModeChanged(String screenName, boolean enabled, Pair<String, String> description) {
        // Only switching multi-window mode on is logged; switching it off records nothing.
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_screen_name", screenName);
        if (description != null) {
            // Whitespace is removed from the description key: a pair ("split mode", "on") adds the
            // key "trm_splitmode" with the value "on".
            bundle.putString("trm_" + description.first.replaceAll("\\s+", ""), description.second);
        }
        logEvent("Multi_Window__MW_enabled", bundle);
    }

    @Override
    public void trackServiceShortcutPicked(String serviceType) {
        Bundle bundle = new Bundle();
        bundle.putString("trm_web_service_type", serviceType);
        logEvent("Shortcuts__Web_service_shortcut_picked", bundle);
    }

    @Override
    public void trackReportWidgetAction(ListAction listAction) {
        if (listAction == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_action", listAction.toString());
        logEvent("Widget_Report__Action_picked", bundle);
    }

    @Override
    public void trackRateUsDialog(RateUsDialogs.RateUsReason rateUsReason, RateUsDialogAction rateUsDialogAction) {
        Bundle bundle = new Bundle();
        // Both values are sent as their toString text.
        bundle.putString("trm_condition", rateUsReason.toString());
        bundle.putString("trm_option", rateUsDialogAction.toString());
        logEvent("RateUs__dialog_shown", bundle);
    }

    @Override
    public void trackPictureInPictureModeChanged(String screenName, boolean enabled, Pair<String, String> description) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_screen_name", screenName);
        if (description != null) {
            // Here whitespace becomes underscores instead: a pair ("split mode", "on") adds the
            // key "trm_split_mode".
            bundle.putString("trm_" + description.first.replaceAll("\\s+", "_"), description.second);
        }
        logEvent("Multi_Window__PiP_enabled", bundle);
    }

    @Override
    public void trackToolbarIconPressed(String screenName, boolean back) {
        if (screenName == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_screen_name", screenName);
        // back true gives "Toolbar__Back_toolbar_icon_pressed", and false gives
        // "Toolbar__Home_toolbar_icon_pressed".
        logEvent("Toolbar__" + (back ? "Back" : "Home") + "_toolbar_icon_pressed", bundle);
    }

    @Override
    public void trackCategoryShortcutPicked(int categoryId) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_category_id", categoryId);
        logEvent("Shortcuts__Category_shortcut_picked", bundle);
    }

    @Override
    public void trackMicroActionPicker(String action, String target, boolean isUrl) {
        if (target == null || action == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_action", action);
        // The key names what the target is: "trm_url" when isUrl is true, otherwise
        // "trm_web_service_type".
        bundle.putString("trm_" + (isUrl ? "url" : "web_service_type"), target);
        logEvent("WebView__MicroAction", bundle);
    }

    @Override
    public void trackOnboardingAction(String action, boolean longPress) {
        Bundle bundle = new Bundle();
        bundle.putString("trm_action", action);
        bundle.putBoolean("trm_long_press", longPress);
        logEvent("Onboarding__Action_picked", bundle);
    }

    @Override
    public void trackCategoryShortcutAdded(int categoryId) {
        // Negative ids are skipped, while id 0 is still logged.
        if (categoryId < 0) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("trm_category_id", categoryId);
        logEvent("Shortcuts__Category_shortcut_added", bundle);
    }

    @Override
    public final synchronized void trackArticleAction(int articleId, String articleUrl) {
        if (articleUrl == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putString("trm_item_name", articleUrl);
        logEvent("Article__Action_item_clicked", bundle);
    }

    @Override
    public final synchronized void trackOpinionsElement(int articleId, OpinionsElement view, boolean add) {
        if (view == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putString("trm_view_clicked", view.toString());
        // add true gives "Article__Opinions_add_clicked", and false gives
        // "Article__Opinions_read_clicked".
        logEvent("Article__Opinions_" + (add ? "add" : "read") + "_clicked", bundle);
    }

    @Override
    public final synchronized void trackVotingAction(int pollId, VotingAction action) {
        if (null == action) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("trm_poll_id", pollId);
        bundle.putString("trm_action", action.toString());
        logEvent("Poll__Bottom_button_clicked", bundle);
    }

    @Override
    public void trackPushListActionItemClick(String itemName) {
        if (itemName == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_item_name", itemName);
        logEvent("Push_list__Action_item_clicked", bundle);
    }

    @Override
    public final synchronized void trackCategoryActionItemClick(int categoryId, String itemName) {
        if (itemName == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("trm_category_id", categoryId);
        bundle.putString("trm_item_name", itemName);
        logEvent("Category__Action_item_clicked", bundle);
    }

    @Override
    public final synchronized void trackCategoryArticleOpened(int categoryId, int articleId, boolean bigThumbnail) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_category_id", categoryId);
        bundle.putInt("trm_article_id", articleId);
        bundle.putString("trm_thumbnail_size", bigThumbnail ? "big" : "small");
        logEvent("Category__Article_opened", bundle);
    }

    @Override
    public final synchronized void trackGalleryListClosed(int articleId, DismissMethod dismissMethod) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        // The close action is sent as the toString text of the dismiss method.
        bundle.putString("trm_close_action", dismissMethod.toString());
        logEvent("Article__Gallery_list_closed", bundle);
    }

    @Override
    public final synchronized void trackCategoryLoadRequested(int categoryId, boolean isRefresh) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_category_id", categoryId);
        // Gives either "Category__Requested_refresh" or "Category__Requested_load_more", with the
        // category id as the only parameter.
        logEvent("Category__Requested_" + (isRefresh ? "refresh" : "load_more"), bundle);
    }

    @Override
    public final synchronized void trackCategoryShowingTime(int categoryId, int seconds) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_category_id", categoryId);
        // The threshold is part of the event name, so seconds = 30 logs
        // "Category__Showing_time_above_30s".
        logEvent("Category__Showing_time_above_" + seconds + "s", bundle);
    }

    @Override
    public final synchronized void trackArticleReadingTime(String url, int articleId, int seconds) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putString("trm_url", url);
        // The time threshold goes into the event name: seconds = 60 logs
        // "Article__Reading_time_above_60s".
        logEvent("Article__Reading_time_above_" + seconds + "s", bundle);
    }

    @Override
    public final synchronized void trackRelatedArticleClick(int articleId, int relatedArticleId) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putInt("trm_related_article_id", relatedArticleId);
        logEvent("Article__Related_article_clicked", bundle);
    }

    @Override
    public void trackRelatedEventClick(int articleId, String eventUrl) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putString("trm_related_event_url", eventUrl);
        logEvent("Article__Related_event_clicked", bundle);
    }

    @Override
    public void trackSpeechEvent(int articleId, SpeechEvent speechEvent, SpeechEntryPoint speechEntryPoint) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        // The event and the entry point are both sent as their toString text.
        bundle.putString("trm_action", speechEvent.toString());
        bundle.putString("trm_view_clicked", speechEntryPoint.toString());
        logEvent("Article__Speech_action", bundle);
    }

    @Override
    public void trackSpeechSettingsDialog(int articleId, PermissionDialogResult permissionDialogResult) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putString("trm_action", permissionDialogResult.toString());
        logEvent("Article__Speech_settings_dialog", bundle);
    }

    @Override
    public final synchronized void trackNavigation(int fromId, int toId, NavigationMethod type) {
        if (type == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("trm_category_id_from", fromId);
        bundle.putInt("trm_category_id_to", toId);
        // Whitespace is removed from the method's text before it goes into the event name; a
        // method whose text were "swipe left" would log "Category__Switched_using_swipeleft".
        logEvent("Category__Switched_using_" + type.toString().replaceAll("\\s+", ""), bundle);
    }

    @Override
    public final synchronized void trackGalleryOpened(int articleId, ArticlePlacement placement, int imageId) {
        // The description joins the media kind and the placement with a single space, in the same
        // format trackGalleryListOpened and trackVideoPlayed use.
        String descriptionText = MediaKind.PHOTO.toString() + " " + placement.toString();
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putString("trm_view_clicked", descriptionText);
        bundle.putInt("trm_image_id", imageId);
        logEvent("Article__Gallery_opened", bundle);
    }

    @Override
    public final synchronized void trackGalleryListOpened(int articleId, int imageId, ArticlePlacement placement) {
        String descriptionText = MediaKind.PHOTO.toString() + " " + placement.toString();
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putString("trm_open_action", descriptionText);
        bundle.putInt("trm_image_id", imageId);
        logEvent("Article__Gallery_list_opened", bundle);
    }

    @Override
    public void trackFastScrollSelection(int categoryId, String description, int scrollPercent) {
        if (description == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_navigated_to", description);
        bundle.putInt("trm_category_id", categoryId);
        bundle.putInt("trm_scroll_percents", scrollPercent);
        logEvent("Main__Fast_scroll_used", bundle);
    }

    @Override
    public final synchronized void trackCategoryClick(int categoryId, String description, boolean featured) {
        if (description == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_widget_type", description);
        bundle.putInt("trm_category_id", categoryId);
        // featured true gives "Main__Widget_picked_single_item", otherwise
        // "Main__Widget_picked_service".
        logEvent("Main__Widget_picked_" + (featured ? "single_item" : "service"), bundle);
    }

    @Override
    public final synchronized void trackNewsClick(int categoryId, int newsId, boolean singleArticle) {
        Bundle bundle = new Bundle();
        // The news id is added only for a single article with a non-negative id; the category id
        // is always sent.
        if (singleArticle && newsId >= 0) {
            bundle.putInt("trm_news_id", newsId);
        }
        bundle.putInt("trm_category_id", categoryId);
        logEvent("Main__News_picked_" + (singleArticle ? "single_article" : "category"), bundle);
    }

    @Override
    public final synchronized void trackArticleSwiped(int articleId, boolean swipedLeft) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putString("trm_swipe_direction", swipedLeft ? "left" : "right");
        logEvent("Article__Swiped", bundle);
    }

    @Override
    public final synchronized void trackSportResultClick(int articleId, int transmissionId, boolean preview) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        // The clicked view is reported as "preview" or "button below preview", depending on the
        // flag.
        bundle.putString("trm_view_clicked", preview ? "preview" : "button below preview");
        bundle.putInt("trm_transmission_id", transmissionId);
        logEvent("Article__Sport_result_clicked", bundle);
    }

    @Override
    public final synchronized void trackRefresh(String url) {
        // Nothing is logged for a URL that TextFormatter.INSTANCE.hasText rejects.
        if (!TextFormatter.INSTANCE.hasText(url)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_url", url);
        logEvent("WebView__Pull_to_refresh", bundle);
    }

    @Override
    public final synchronized void trackAdClick(final String redirectUrl, final String adUrl, final int pressDelayMs) {
        // A URL that fails to parse still logs the event with the redirect URL and the delay.
        Bundle bundle = parseBannerBundle(adUrl);
        // The redirect URL is optional, while the press delay is always added.
        if (redirectUrl != null) {
            bundle.putString("trm_url_redirect", redirectUrl);
        }
        bundle.putInt("trm_press_delay_after_load_ms", pressDelayMs);
        logEvent("Ads__Ad_clicked", bundle);
    }

    @Override
    public void trackServiceShortcutAdded(String simpleName) {
        if (simpleName == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_web_service_type", simpleName);
        logEvent("Shortcuts__Web_service_shortcut_added", bundle);
    }

    @Override
    public final synchronized void trackReportMediaAction(AttachmentSource source, boolean dynamicWidget) {
        if (source == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_action", source.toString());
        bundle.putBoolean("trm_dynamic_widget", dynamicWidget);
        logEvent("Alert__Media_action", bundle);
    }

    @Override
    public final synchronized void trackReportSendingParams(SendPromptSource source, int attachedArticleId, int messageLength,
            int authorLength, int mailLength, int phoneLength, int photoCount, int videoCount,
            boolean locationEnabled, boolean dynamicWidget) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_attached_article_id", attachedArticleId);
        bundle.putString("trm_view_clicked", source.toString());
        bundle.putInt("trm_msg_length", messageLength);
        bundle.putInt("trm_author_length", authorLength);
        bundle.putInt("trm_mail_length", mailLength);
        bundle.putInt("trm_phone_length", phoneLength);
        bundle.putInt("trm_photo_count", photoCount);
        bundle.putInt("trm_video_count", videoCount);
        bundle.putBoolean("trm_location_enabled", locationEnabled);
        bundle.putBoolean("trm_dynamic_widget", dynamicWidget);
        logEvent("Alert__Sending_params", bundle);
    }

    @Override
    public void trackContestUrlClick(int articleId, int contestId, String url) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putInt("trm_contest_id", contestId);
        bundle.putString("trm_url", url);
        logEvent("Article__Contest_url_clicked", bundle);
    }

    @Override
    public final synchronized void trackBottomNavItemClick(String item, boolean alreadyChecked) {
        if (item == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_bottom_nav_item", item);
        bundle.putBoolean("trm_already_checked", alreadyChecked);
        logEvent("Main__Bottom_nav_item_clicked", bundle);
    }

    @Override
    public final synchronized void recordScreenOpened(final Activity activity, final String title, final String explicit) {

        // This records the activity's class simple name and the explicit value. The title is not
        // stored here.
        tracker.recordActivityOpened(activity.getClass().getSimpleName(), explicit);
    }

    @Override
    public final synchronized void trackMainActionItemClick(final String itemName) {
        if (itemName == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_item_name", itemName);
        logEvent("Main__ACtion_item_clicked", bundle);
    }

    @Override
    public final synchronized void trackAdImpression(ArrayList<String> impressionUrls, boolean initialLoad) {
        // An empty list logs nothing.
        if (impressionUrls.size() == 0) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder(initialLoad ? "initial load" : "back to previously loaded");
        stringBuilder.append(", impression params: ");

        for (int i = 0; i < impressionUrls.size(); i++) {
            if (i > 0) {
                stringBuilder.append("; ");
            }
            // describeAd returns null when a URL lacks bannerid or zoneid in its query, or cannot
            // be parsed, and in that case the raw URL is used instead.
            String description = describeAd(impressionUrls.get(i));
            if (description == null) {
                description = impressionUrls.get(i);
            }
            stringBuilder.append(description);
        }

        // use the bundle with the most ad parameters
        Bundle bundle = new Bundle();
        // Starting from an empty bundle, a candidate replaces the current choice only when it has
        // strictly more keys, so on a tie the earlier URL wins. Example: URLs giving 2, 4 and 4
        // keys end with the second URL's bundle.
        for (int i = 0; i < impressionUrls.size(); i++) {
            Bundle adBundle = impressionUrls.size() > 0 ? parseAdBundle(impressionUrls.get(i)) : new Bundle();
            if (adBundle.keySet().size() > bundle.keySet().size()) {
                bundle = adBundle;
            }
        }
        // The load flag is added after the choice is made, so it does not count toward the key
        // comparison.
        bundle.putBoolean("trm_initial_load", initialLoad);
        logEvent("Ads__Ad_impression", bundle);
    }

    /**
     * The whole query is lowercased before parsing, so both keys and values come out in lowercase.
     * For the query "bannerid=12&zoneid=3&cb=x" the result is "banner Id: 12, zone Id: 3, cb code
     * present". Without both bannerid and zoneid, without a query, or for a malformed URL it
     * returns null.
     */
    public final String describeAd(String url) {
        String result = null;
        try {
            String query = new URL(url).getQuery();
            if (query == null) {
                return result;
            }
            Map<String, String> queryParams = parseQuery(query.toLowerCase());
            if (queryParams.containsKey("bannerid") && queryParams.containsKey("zoneid")) {
                result = "banner Id: " + queryParams.get("bannerid") + ", zone Id: " + queryParams.get("zoneid");
                if (queryParams.containsKey("campaignid")) {
                    result += (", campaign Id: " + queryParams.get("campaignid"));
                }
                result += ", cb code " + (queryParams.containsKey("cb") ? "present" : "NOT present");
            }
        } catch (MalformedURLException e) {
            //nothing
        }
        return result;
    }

    /**
     * Each id is added on its own when present, and the cb flag is always set once a query exists.
     * A URL with no query, or a malformed one, yields an empty bundle.
     */
    public final Bundle parseAdBundle(String url) {
        Bundle bundle = new Bundle();
        try {
            String query = new URL(url).getQuery();
            if (query == null) {
                return bundle;
            }
            Map<String, String> queryParams = parseQuery(query.toLowerCase());
            if (queryParams.containsKey("bannerid")) {
                bundle.putString("trm_banner_id", queryParams.get("bannerid"));
            }
            if (queryParams.containsKey("zoneid")) {
                bundle.putString("trm_zone_id", queryParams.get("zoneid"));
            }
            if (queryParams.containsKey("campaignid")) {
                bundle.putString("trm_campaign_id", queryParams.get("campaignid"));
            }
            bundle.putBoolean("trm_cb_code_present", queryParams.containsKey("cb"));
        } catch (MalformedURLException e) {
            //ignore
        }
        return bundle;
    }

    /**
     * Splits the lowercased query on double underscores and matches each segment by prefix, with
     * later segments overwriting earlier ones. Example: "bannerid=5__zoneid=2__cb=abc" gives
     * banner 5, zone 2 and cb present. A URL without a query throws inside the try, and the result
     * is then an empty bundle with no cb flag.
     */
    public final Bundle parseBannerBundle(String url) {
        Bundle bundle = new Bundle();
        try {
            String bannerId = null;
            String zoneId = null;
            String campaignId = null;
            String cbCode = null;

            for (String s : new URL(url).getQuery().toLowerCase().split("__")) {
                if (s.startsWith("bannerid")) {
                    bannerId = s.replace("bannerid=", "");
                } else if (s.startsWith("zoneid")) {
                    zoneId = s.replace("zoneid=", "");
                } else if (s.startsWith("campaignid")) {
                    campaignId = s.replace("campaignid=", "");
                } else if (s.startsWith("cb")) {
                    // Matching is by prefix, so any segment starting with "cb" counts as a cb
                    // code, even one whose text stays unchanged after the replacement.
                    cbCode = s.replace("cb=", "");
                }
            }

            if (null != bannerId) {
                bundle.putString("trm_banner_id", bannerId);
            }
            if (null != zoneId) {
                bundle.putString("trm_zone_id", zoneId);
            }
            if (null != campaignId) {
                bundle.putString("trm_campaign_id", campaignId);
            }
            bundle.putBoolean("trm_cb_code_present", null != cbCode);
        } catch (Exception ex) {
            //ignore
        }
        return bundle;
    }

    /**
     * Splits on "&" and then on the first "=" only, with no URL decoding. A parameter with no "="
     * maps to an empty value, and for a repeated name the last value wins: "a=1&b&a=2" gives {a=2,
     * b=""}.
     */
    public static Map<String, String> parseQuery(String query) {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            String[] parts = param.split("=", 2);
            String name = parts[0];
            String value = parts.length > 1 ? parts[1] : "";
            map.put(name, value);
        }
        return map;
    }

    @Override
    public final synchronized void trackVideoPlayed(int articleId, ArticlePlacement placement, int videoId) {
        // Reports the video with the same "kind placement" description format the gallery events
        // use.
        String descriptionText = MediaKind.VIDEO.toString() + " " + placement.toString();
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putString("trm_view_clicked", descriptionText);
        bundle.putInt("trm_video_id", videoId);
        logEvent("Article__Video_played", bundle);
    }

    @Override
    public final synchronized void trackArticlePollVoted(int articleId, int pollId, boolean counted) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putInt("trm_poll_id", pollId);
        bundle.putBoolean("trm_counted", counted);
        logEvent("Article__Poll_voted", bundle);
    }

    @Override
    public final synchronized void trackWebViewShare(String url) {
        // Nothing is logged for a URL that TextFormatter.INSTANCE.hasText rejects.
        if (!TextFormatter.INSTANCE.hasText(url)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_url", url);
        logEvent("WebView__Share_picked", bundle);
    }

    @Override
    public final synchronized void trackWidgetLinkClick(int categoryId, String simpleName, String url) {
        if (simpleName == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("trm_widget_type", simpleName);
        bundle.putString("trm_url", url);
        bundle.putInt("trm_category_id", categoryId);
        logEvent("Main__Decor_below_picked", bundle);
    }

    /**
     * The progress is sent as the toString text of the scroll event.
     */
    public void onArticleScrollProgress(int articleId, ScrollEvent scrollEvent) {
        Bundle bundle = new Bundle();
        bundle.putInt("trm_article_id", articleId);
        bundle.putString("trm_progress", scrollEvent.toString());
        logEvent("Article__Scrolling_progress", bundle);
    }

    @Override
    public final synchronized void trackHomePollVoted(int categoryId, Pair<Integer, Boolean> vote) {
        Bundle bundle = new Bundle();
        // The pair carries the poll id first and the counted flag second, and both are unboxed
        // into the bundle.
        bundle.putInt("trm_poll_id", vote.first);
        bundle.putInt("trm_category_id", categoryId);
        bundle.putBoolean("trm_counted", vote.second);
        logEvent("Main__Poll_voted", bundle);
    }

    @Override
    public final synchronized void trackSearch(int queryLength, boolean hintPicked, boolean locationUsed) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("trm_hint_picked", hintPicked);
        bundle.putBoolean("trm_location_used", locationUsed);
        bundle.putInt("trm_query_length", queryLength);
        logEvent("Main__Searching", bundle);
    }

    public final synchronized void logEvent(String eventName, Bundle bundle) {
        // Every call goes through getFirebaseAnalytics, so the first event logged creates the
        // instance and sets its user properties.
        getFirebaseAnalytics().logEvent(eventName, bundle);
    }

    @Override
    public final synchronized void recordWebPageOpened(Activity activity, String url) {
        // The URL is passed as the explicit value, so it is what gets recorded alongside the
        // activity name.
        recordScreenOpened(activity, "WebView: " + url, url);
    }

    /**
     * Reads mFirebaseAnalytics directly instead of calling getFirebaseAnalytics, so it relies on
     * the instance created during onCreate.
     */
    @Override
    public void trackScreen(Activity activity, String screenName, String screenClass) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        bundle.putString("screen_class", screenClass);
        mFirebaseAnalytics.logEvent("screen_view", bundle);
    }

    /**
     * @return a Firebase Analytics instance.
     */
    public final synchronized FirebaseAnalytics getFirebaseAnalytics() {
        // The user properties are set only when the instance is first created. Later changes, such
        // as a location permission granted afterwards, are not reflected until the process starts
        // again.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            boolean hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED;
            mFirebaseAnalytics.setUserProperty("permission_location", hasLocationPermission ? "yes" : "no");
            // When no web services are stored, the bottom navigation and widget properties are
            // left unset.
            ArrayList<WebServicePOJO> webServicePOJOs = WebServiceDAO.getAllServices(getContentResolver());
            if (webServicePOJOs.size() > 0) {
                boolean isDefault = BottomNavManager.getInstance(this).slotsMatchStored();
                mFirebaseAnalytics.setUserProperty("bottom_nav_default_items", isDefault ? "yes" : "no");
                boolean containsReport = false;
                Iterator<WebServicePOJO> itr = webServicePOJOs.iterator();
                // The loop stops at the first service whose type is "report".
                while (!containsReport && itr.hasNext()) {
                    WebServicePOJO pojo = itr.next();
                    containsReport = "report".equals(pojo.getType());
                }
                if (containsReport) {
                    // The widget property is set only when a report service exists; otherwise it
                    // stays unset.
                    boolean widgetAdded = ReportAppWidgetProvider.getWidgetIds(this).length > 0;
                    mFirebaseAnalytics.setUserProperty("appwidget_added", widgetAdded ? "yes" : "no");
                }
            }
        }
        return mFirebaseAnalytics;
    }

    /**
     * @return the traffic check scheduler used by the app.
     */
    public final synchronized TrafficCheckScheduler getConfigManager() {
        // Null until onCreate assigns the scheduler.
        return configManager;
    }

    public NotificationChannelManager getNotificationChannelManager() {
        return notificationChannelManager;
    }

    public final synchronized StatsDatabase getTracker() {
        return tracker;
    }

    public final synchronized void registerPushIfAvailable() {
        // Depends on notificationChannelManager, so it has to be called after onCreate.
        notificationChannelManager.getPushManager().registerIfAvailable();
    }

}
