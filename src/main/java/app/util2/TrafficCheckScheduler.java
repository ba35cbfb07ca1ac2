package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.AnyThread;
import androidx.core.util.Pair;
import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import app.analytics.tracking.StatsDatabase;
import app.api.QueuePostRequest;
import app.api.TrafficCheckRequest;
import app.imageloader.ImageCacheManager;

import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.model.QueryPostMethod;

/**
 * Stores queued queries and, after a delayed traffic check allows it, posts all of them.
 */
public class TrafficCheckScheduler {

    public static TrafficCheckScheduler instance;

    /**
     * Not synchronized, so the first calls from two threads could create two instances. Refills
     * queryStore when it is null.
     */
    public static TrafficCheckScheduler getInstance(PelbetroApplication app) {
        if (instance == null) {
            instance = new TrafficCheckScheduler(app);
        }
        if (instance.queryStore == null) {
            instance.queryStore = app.getTracker();
        }
        return instance;
    }

    public static TrafficCheckRequest pendingQuery = null;

    public static QueuePostRequest activeQuery = null;

    public Handler handler = null;

    public WeakReference<PelbetroApplication> appRef;

    public StatsDatabase queryStore;

    public TrafficCheckScheduler(PelbetroApplication app) {
        appRef = new WeakReference<>(app);
        queryStore = app.getTracker();
    }

    /**
     * Delay range in seconds, 10 to 30 by default, both ends inclusive.
     */
    public static Pair<Integer, Integer> getTrafficCheckRange(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        return new Pair<>(prefs.getInt("traffic_check_min", 10), prefs.getInt("traffic_check_max", 30));
    }

    public static void saveTrafficRange(Context context, int min, int max) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        prefs.edit().putInt("traffic_check_min", min).putInt("traffic_check_max", max).apply();
    }

    public static boolean isReadOnly(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean("traffic_check_read_only", false);
    }

    public static void saveReadOnly(Context context, boolean readOnly) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        prefs.edit().putBoolean("traffic_check_read_only", readOnly).apply();
    }

    @AnyThread
    @SafeVarargs
    public final synchronized void queueQuery(QueryPostMethod.Method method, Pair<String, String>... params) {
        addQuery(method, false, params);
    }

    @AnyThread
    @SafeVarargs
    public final synchronized void addQuery(QueryPostMethod.Method method, boolean force, Pair<String, String>... params) {
        queryStore.savePendingPost(method, new ArrayList<>(Arrays.asList(params)));

        if (!force || queryStore.getPendingPostCount() <= 1) {
            if (handler == null && pendingQuery == null && activeQuery == null) {
                scheduleCheck(false);
            }
        } else {
            scheduleCheck(true);
        }
    }

    /**
     * Post delayed message.
     *
     * @param instantRun if True will fetch traffic checks at once
     */
    public final void scheduleCheck(boolean instantRun) {
        if (appRef.get() == null) {
            return;
        }

        Pair<Integer, Integer> range = TrafficCheckScheduler.getTrafficCheckRange(appRef.get());
        // nextInt(max + 1 - min) + min gives min..max inclusive, for example 10..30. It throws if
        // max < min.
        int delay = instantRun? 0 : new Random().nextInt(range.second + 1 - range.first) + range.first;

        // Clearing earlier callbacks keeps only one timer pending at a time.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        else {
            handler = new Handler(Looper.getMainLooper());
        }

        // Delay is converted from seconds to milliseconds for the main looper.
        handler.postDelayed(() -> onTimerFired(), delay * 1000);
    }

    private void onTimerFired() {
        // Clears the handler so startPendingRequest is not blocked by its own timer.
        handler = null; // handler ended itself

        // With the screen off, the queue waits until some other call schedules a check again.
        if (appRef.get() == null || !PelbetroApplication.isScreenActive()) {
            return;
        }

        startPendingRequest();
    }

    public final void startPendingRequest() {
        if (appRef.get() == null) {
            return;
        }

        // Only one check or send runs at a time.
        if (pendingQuery != null || activeQuery != null || handler != null) {
            return;
        }

        if (appRef.get() == null) {
            return;
        }

        pendingQuery = new TrafficCheckRequest(checks -> {
            onChecksLoaded(checks);
        }, e -> onLoadFailed(e));

        ImageCacheManager.getInstance(appRef.get()).addRequest(pendingQuery);
    }

    private void onChecksLoaded(Pair<Boolean, Boolean> checks) {
        boolean enabled = checks.first;
        boolean readOnly = checks.second;

        fetchTraffic(enabled);

        // Read-only is saved after the fetch has started, so it only affects later reads.
        saveReadOnly(appRef.get(), readOnly);
    }

    private void onLoadFailed(VolleyError e) {
        fetchTraffic(false);
    }

    public final void fetchTraffic(boolean enabled) {
        // Clears the pending check before anything else, so the next check can be started.
        pendingQuery = null;
        if (!enabled) {
            // repeat later if still enabled
            scheduleCheck(false);
            return;
        }

        if (appRef.get() != null) {
            // The same query list is passed to the callbacks, so only the posts actually sent are
            // deleted afterwards.
            final ArrayList<QueryPostMethod> queries = queryStore.getPendingPosts();
            activeQuery = new QueuePostRequest(AppContextKt.getPushManager(appRef.get()).getStoredAppId(), queries, successResult -> onSendComplete(queries, successResult), e -> onSendError(queries, e));
            ImageCacheManager.getInstance(appRef.get()).addRequest(activeQuery);
        }
    }

    private void onSendComplete(ArrayList<QueryPostMethod> posts, Boolean success) {
        submitQueries(success, posts);
    }

    private void onSendError(ArrayList<QueryPostMethod> posts, VolleyError e) {
        submitQueries(false, posts);
    }

    /**
     * A failed send keeps the posts and schedules a retry after a random delay. A successful send
     * stops only when nothing is left to send.
     */
    public final void submitQueries(boolean success, final ArrayList<QueryPostMethod> posts) {
        activeQuery = null;
        if (success) {
            // remove sent queries
            queryStore.deletePendingPostsUpTo(posts);

            // queue again?
            if (queryStore.getPendingPosts().size() == 0) {
                return;
            }
        }
        scheduleCheck(false);
    }

}
