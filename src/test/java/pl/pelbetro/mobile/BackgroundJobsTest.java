package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import app.util2.TrafficCheckScheduler;
import pl.pelbetro.mobile.activity.ArticleActivity;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import stub.ApiServer;

/** Jobs that run beside the screens: config refreshes, the boot receiver and the stats queue. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private static final String CONFIG = "GET " + ApiServer.API + "config";
    private static final String TITLE = "Zimowe utrudnienia na drogach regionu";

    @Before
    public void freshProcess() {
        // The scheduler is a process singleton; an earlier test's application left its timer
        // state behind (its looper message was dropped), so this test's process starts it anew.
        TrafficCheckScheduler.instance = null;
        TrafficCheckScheduler.pendingQuery = null;
        TrafficCheckScheduler.activeQuery = null;
        PelbetroApplication app = (PelbetroApplication) AppHost.app();
        app.configManager = TrafficCheckScheduler.getInstance(app);
    }

    private static SharedPreferences configPrefs() {
        return AppHost.app().getSharedPreferences("configRequestLastDownloadPrefs", Context.MODE_PRIVATE);
    }

    /** Starts the app, then opens the second news of the main screen as a tap does; returns its intent. */
    private static Intent articleIntent(Runnable beforeTap) throws Exception {
        Activity main = AppHost.startApp();
        assertTrue(AppHost.until(10, () -> find(main.getWindow().getDecorView(), TITLE) != null));
        beforeTap.run();
        View view = find(main.getWindow().getDecorView(), TITLE);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        Intent next = AppHost.settle(10);
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Activity showArticle(Intent intent) throws Exception {
        Activity article = AppHost.launch(intent);
        assertTrue(AppHost.until(10, () -> AppHost.texts(article).contains(TITLE)));
        return article;
    }

    private static View find(View view, String text) {
        return AppHost.find(view, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(text));
    }

    /** The example data with the article beside the opened one in plain text. */
    private static Path data(String... files) throws Exception {
        Path data = AppHost.data(files);
        Files.writeString(data.resolve("articles/101.json"), Files.readString(data.resolve("articles/103.json")).replace("103", "101"));
        return data;
    }

    @Test
    public void resumingAnActivityWithYesterdaysConfigRefetchesItAndAFreshOneIsKept() throws Exception {
        ApiServer server = AppHost.serve(data());
        try {
            long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
            int[] before = new int[1];
            Intent intent = articleIntent(() -> {
                configPrefs().edit().putLong("configRequestLastDownloadTimeInMs", yesterday).commit();
                before[0] = server.requests().size();
            });
            showArticle(intent);
            List<String> after = server.requests().subList(before[0], server.requests().size());
            assertEquals(CONFIG, after.get(0));
            assertTrue(configPrefs().getLong("configRequestLastDownloadTimeInMs", 0) > yesterday);

            // Opened again with the config just saved: no new request.
            int count = server.requests().size();
            showArticle(intent);
            assertFalse(server.requests().subList(count, server.requests().size()).contains(CONFIG));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theBootBroadcastRefetchesAndStoresTheConfig() throws Exception {
        ApiServer server = AppHost.serve(AppHost.EXAMPLE);
        try {
            AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(AppHost.app().getPackageName()));
            assertTrue(AppHost.until(10, () -> configPrefs().getLong("configRequestLastDownloadTimeInMs", 0) > 0));
            assertEquals(CONFIG, server.requests().get(0));
            assertTrue(WidgetCategoryDAO.countAllCategoriesWithKnownType(AppHost.app().getContentResolver(), "news") > 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void queuedStatsWaitForTheTrafficCheckThenReachQueueSendAndReadOnlyHidesOpinions() throws Exception {
        Path data = data("traffic.json", "{\"post_allowed\": false, \"read_only\": false}");
        ApiServer server = AppHost.serve(data);
        try {
            Activity article = showArticle(articleIntent(() -> { }));
            assertTrue(AppHost.texts(article).contains("Dodaj opinię"));
            // Opening the article queued its view; the check comes 10 to 30 s later and forbids sending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertTrue(AppHost.until(10, () -> server.requests().contains("GET " + ApiServer.API + "info/check_traffic")));
            AppHost.settle(2);
            assertTrue(server.received("queue/send").isEmpty());
            assertTrue(((PelbetroApplication) AppHost.app()).getTracker().getPendingPostCount() > 0);

            Files.write(data.resolve("traffic.json"), "{\"post_allowed\": true, \"read_only\": true}".getBytes(StandardCharsets.UTF_8));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertTrue(AppHost.until(10, () -> !server.received("queue/send").isEmpty()));
            String sent = server.received("queue/send").get(0).get("json");
            assertTrue(sent, sent.contains("\"method\":\"track_news_view\",\"params\":{\"id_news\":\"102\""));
            assertTrue(AppHost.until(10, () -> ((PelbetroApplication) AppHost.app()).getTracker().getPendingPostCount() == 0));
            assertTrue(AppHost.until(10, () -> !AppHost.texts(article).contains("Dodaj opinię")));
            assertFalse(AppHost.texts(article).contains("Zobacz opinie"));
        } finally {
            server.stop();
        }
    }
}
