package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import pl.pelbetro.mobile.activity.ArticleSingleActivity;
import pl.pelbetro.mobile.activity.PushListActivity;
import pl.pelbetro.mobile.activity.SplashscreenActivity;
import pl.pelbetro.mobile.activity.settings.PushSettingsActivity;
import pl.pelbetro.mobile.activity.settings.SettingsActivity;
import pl.pelbetro.mobile.integration.service.PushMessagingService;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import stub.ApiServer;

/**
 * Pushes: FCM hands the service a message (or a token) as it would on a phone with Play services;
 * the rest runs through the app against the stand-in server's pushes.json.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class PushTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // the user allowed notifications
        AppHost.startWork();
        server = AppHost.serve(AppHost.EXAMPLE);
        AppHost.startApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void deliver(String id, String category, String message) {
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("id_push", id).addData("category", category).addData("message", message)
                .addData("share_url", "https://dev.portal.example/n" + id + ".html").build());
    }

    private static List<Notification> notifications() {
        return shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static Notification notification(int pushId) {
        return shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getNotification(pushId);
    }

    private static View find(View view, String text) {
        return AppHost.find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static Activity openPushSettings() throws Exception {
        Activity settings = AppHost.launch(new Intent(AppHost.app(), SettingsActivity.class));
        settings.findViewById(R.id.pref_fcm_push_messages_clickable).performClick();
        return AppHost.launch(AppHost.settle(5));
    }

    @Test
    public void pushShowsOnItsChannelUnlessNoChannelOrSwitchedOff() throws Exception {
        deliver("501", "2", "Nowy most na Wiśle otwarty dla ruchu");
        deliver("502", "4", "Zimowe utrudnienia na drogach regionu");
        deliver("599", "16", "Kategoria bez kanału");
        assertEquals(2, notifications().size());
        Notification news = notification(501);
        assertEquals("push_news", news.getChannelId());
        assertEquals("Nowy most na Wiśle otwarty dla ruchu", news.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Udostępnij", news.actions[0].title.toString());
        assertEquals("push_traffic", notification(502).getChannelId());
        assertNotNull(AppHost.app().getSystemService(NotificationManager.class).getNotificationChannel("push_sport"));

        Activity pushSettings = openPushSettings();
        assertTrue(AppHost.texts(pushSettings).contains("Utrudnienia drogowe"));
        pushSettings.findViewById(R.id.activity_fcm_settings_enable_background).performClick();
        assertFalse(((PushSettingsActivity) pushSettings).masterCheck.isChecked());
        deliver("503", "2", "Jarmark świąteczny na rynku do niedzieli");
        assertEquals(2, notifications().size());
    }

    @Test
    public void tappingPushOpensWhatTheServerNamesForIt() throws Exception {
        deliver("502", "4", "Zimowe utrudnienia na drogach regionu");
        AppHost.launch(shadowOf(notification(502).contentIntent).getSavedIntent());
        Intent opened = AppHost.settle(20);
        assertTrue(server.requests().contains("GET /webapi/v2/android/push/item/502"));
        assertEquals(ArticleSingleActivity.class.getName(), opened.getComponent().getClassName());
        Activity article = AppHost.launch(opened);
        AppHost.until(10, () -> AppHost.texts(article).contains("Zimowe utrudnienia na drogach regionu"));
        assertTrue(AppHost.texts(article).contains("Zimowe utrudnienia na drogach regionu"));

        // a push the server doesn't know: the app starts from the splash with the push it got
        deliver("598", "2", "Nieznana wiadomość");
        AppHost.launch(shadowOf(notification(598).contentIntent).getSavedIntent());
        Intent splash = AppHost.settle(20);
        assertEquals(SplashscreenActivity.class.getName(), splash.getComponent().getClassName());
    }

    @Test
    public void pushListShowsThisAppsPushesAndOpensOne() throws Exception {
        Activity list = AppHost.launch(new Intent(AppHost.app(), PushListActivity.class));
        assertTrue(AppHost.until(15, () -> find(list.getWindow().getDecorView(), "Kolizja na obwodnicy, ruch wahadłowy") != null));
        assertEquals("", server.received("push/list/20/0").get(0).get("app_id"));
        try (Cursor stored = list.getContentResolver().query(PelbetroContract.PushMessage.CONTENT_URI, null, null, null, null)) {
            assertEquals(6, stored.getCount()); // 507 is for another device
        }

        View row = find(list.getWindow().getDecorView(), "Kolizja na obwodnicy, ruch wahadłowy");
        while (row.getId() != R.id.push_list_item_cardview) row = (View) row.getParent();
        row.performClick();
        Intent opened = AppHost.settle(5);
        assertEquals(ArticleSingleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(102, opened.getIntExtra("articleId", 0));
        assertTrue(((PelbetroApplication) AppHost.app()).getTracker().getPushOpenedIds().contains(506));
    }

    @Test
    public void pushListPullThatFailsStopsItsSpinner() throws Exception {
        Activity list = AppHost.launch(new Intent(AppHost.app(), PushListActivity.class));
        assertTrue(AppHost.until(15, () -> find(list.getWindow().getDecorView(), "Kolizja na obwodnicy, ruch wahadłowy") != null));
        server.stop(); // the refresh finds no server
        SwipeRefreshLayout swipe = list.findViewById(R.id.fragment_push_swipe_refresh);
        swipe.setRefreshing(true); // the pull, as the layout's drag ends it
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        AppHost.settle(3);
        assertFalse(swipe.isRefreshing());
        assertTrue(find(list.getWindow().getDecorView(), "Kolizja na obwodnicy, ruch wahadłowy").isShown());
    }

    @Test
    public void registrationPostsTokenAndSettingsAgainOnlyWhenChanged() throws Exception {
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        service.onNewToken("token-1");
        AppHost.until(10, () -> !server.received("push/registry").isEmpty());
        Map<String, String> first = server.received("push/registry").get(0);
        assertEquals("token-1", first.get("app_id"));
        assertEquals("7", first.get("settings")); // on, news 2, traffic 4; sport is off by default

        service.onNewToken("token-1");
        AppHost.settle(3);
        assertEquals(1, server.received("push/registry").size());

        Activity pushSettings = openPushSettings();
        ViewGroup channels = pushSettings.findViewById(R.id.activity_fcm_settings_listview);
        View traffic = channels.getChildAt(1);
        ((android.widget.ListView) channels).performItemClick(traffic, 1, 0);
        service.onNewToken("token-1");
        AppHost.until(10, () -> server.received("push/registry").size() > 1);
        assertEquals("3", server.received("push/registry").get(1).get("settings"));
    }
}
