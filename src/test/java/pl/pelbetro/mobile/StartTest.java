package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import pl.pelbetro.mobile.activity.SplashscreenActivity;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.db.dao.NewsDAO;
import pl.pelbetro.mobile.model.db.dao.ReportTypeDAO;
import pl.pelbetro.mobile.model.db.dao.WebServiceDAO;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.NewsPOJO;
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import stub.ApiServer;

/** The start: the splash loads the config, the first news and the slider, and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashStoresConfigNewsAndSliderThenOpensTheMainScreen() throws Exception {
        ApiServer server = AppHost.serve(AppHost.EXAMPLE);
        try {
            Activity main = AppHost.startApp();
            assertTrue(main instanceof WidgetCategoryActivity);
            List<String> titles = names(JsonParser.parseString(Files.readString(AppHost.EXAMPLE.resolve("news/najnowsze.json"))).getAsJsonArray(), "title");
            assertTrue(AppHost.until(10, () -> AppHost.texts(main).stream().anyMatch(t -> t.startsWith(titles.get(1)))));
            assertTrue(server.requests().containsAll(List.of("GET " + ApiServer.API + "config",
                    "GET " + ApiServer.API + "widget/list/najnowsze/25/0", "GET " + ApiServer.API + "widget/item/slider")));

            // The database holds what the example data gives.
            JsonObject config = JsonParser.parseString(Files.readString(AppHost.EXAMPLE.resolve("config.json"))).getAsJsonObject();
            ContentResolver cr = main.getContentResolver();
            List<String> categories = new ArrayList<>();
            for (WidgetCategoryPOJO c : WidgetCategoryDAO.getAllCategories(cr)) categories.add(c.getName());
            assertEquals(names(config.getAsJsonArray("widgets"), "name"), categories);
            assertEquals(config.getAsJsonArray("web_services").size(), WebServiceDAO.getAllServices(cr).size());
            assertEquals(config.getAsJsonArray("report_types").size(), ReportTypeDAO.getList(cr).size());
            List<String> news = new ArrayList<>();
            for (NewsPOJO n : NewsDAO.getNewsByCategoryId(cr, 1, 25)) news.add(n.getTitle());
            assertEquals(titles, news);
            try (Cursor slider = cr.query(PelbetroContract.Slider.CONTENT_URI, null, "category_id=2", null, null)) {
                assertEquals(JsonParser.parseString(Files.readString(AppHost.EXAMPLE.resolve("widgets/slider.json"))).getAsJsonArray().size(), slider.getCount());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void withTheServerDownTheSplashShowsItsErrorDialogAndRetriesWhenOnlineAgain() throws Exception {
        AppHost.serve(AppHost.EXAMPLE).stop();
        Activity splash = AppHost.launch(new Intent(AppHost.app(), SplashscreenActivity.class));
        assertTrue(AppHost.until(20, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        // The internet probe fails here too, so the dialog offers the Wi-Fi settings (Retry is
        // offered only when the internet answers and the server alone does not).
        List<String> texts = AppHost.texts(splash);
        assertTrue(texts.toString(), texts.containsAll(List.of("Błąd połączenia",
                "Sprawdź połączenie z internetem i spróbuj ponownie.", "Zamknij", "Ustawienia Wi-Fi", "Prod")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(AppHost.app()).getNextStartedActivity().getAction());

        // The connection coming back (as after the Wi-Fi settings) retries the whole start.
        ApiServer server = AppHost.serve(AppHost.EXAMPLE);
        try {
            setOnline(false);
            setOnline(true);
            Intent next = AppHost.settle(20);
            assertNotNull(next);
            assertEquals(WidgetCategoryActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPushStartLoadsThePushConfigAndHandsItsAnswerToTheMainScreen() throws Exception {
        ApiServer server = AppHost.serve(AppHost.data("pushes.json",
                "[{\"push\": {\"id\": 7, \"alert\": \"Nowy most otwarty\", \"category\": 1}, \"redirect\": {\"type\": \"news\", \"show\": true, \"id_type\": 101}}]"));
        try {
            // An FCM notification tapped while the app is closed opens the launcher with its data.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(AppHost.app(), SplashscreenActivity.class)
                    .putExtra("id_push", "7").putExtra("category", "1").putExtra("message", "Most");
            AppHost.launch(launcher);
            Intent next = AppHost.settle(20);
            assertEquals(WidgetCategoryActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(server.requests().contains("GET " + ApiServer.API + "config/push/7"));
            // The pending push skips the news and slider prefetch.
            assertTrue(server.requests().stream().noneMatch(r -> r.contains("widget/")));
            PushMessagePOJO push = next.getParcelableExtra(PushMessagePOJO.class.getSimpleName());
            assertEquals("Nowy most otwarty", push.getMessage());
            assertEquals("news", push.getType());
            assertEquals(101, push.getTypeId());
        } finally {
            server.stop();
        }
    }

    private static List<String> names(JsonArray array, String key) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : array) names.add(e.getAsJsonObject().get(key).getAsString());
        return names;
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
