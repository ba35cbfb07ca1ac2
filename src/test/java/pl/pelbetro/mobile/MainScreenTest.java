package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.article.fragment.WebViewFragment;
import app.article.fragment.WidgetCategoryFragment;
import pl.pelbetro.mobile.activity.ArticleActivity;
import pl.pelbetro.mobile.activity.ArticleSingleActivity;
import pl.pelbetro.mobile.activity.SplashscreenActivity;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import pl.pelbetro.mobile.activity.fragment.ServicesListFragment;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.widgets.widget.WidgetCategoryRecyclerItem;
import stub.ApiServer;

/** The main screen from the app's start: the home feed of widget blocks, its refresh, a news tap and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ApiServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private WidgetCategoryFragment start(Path data) throws Exception {
        server = AppHost.serve(data);
        WidgetCategoryActivity main = (WidgetCategoryActivity) AppHost.startApp();
        assertNotNull(main);
        return (WidgetCategoryFragment) main.getCurrentFragment();
    }

    /** Scrolls the feed to the block at the index (as the user would) and waits until it shows content. */
    private static String show(WidgetCategoryFragment feed, int index) throws InterruptedException {
        WidgetCategoryRecyclerItem item = feed.items.get(index).getCategoryItem();
        feed.fastScrollView.scrollTo(0, Math.max(0, item.getTop() - 50));
        AppHost.until(10, () -> item.hasContent() && item.isShown() && !texts(item).isEmpty());
        // The blocks grew with their content: a little scroll back and forth settles which ones are on screen.
        feed.fastScrollView.scrollTo(0, Math.max(0, item.getTop() - 150));
        feed.fastScrollView.scrollTo(0, Math.max(0, item.getTop() - 50));
        return String.join(" | ", texts(item));
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        AppHost.texts(view, out);
        return out;
    }

    private static View viewWithText(View view, String text) {
        return AppHost.find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    /** Taps the bottom navigation item with the title. */
    private static void tap(WidgetCategoryActivity main, String title) throws InterruptedException {
        View view = viewWithText(main.getBottomNavigation(), title);
        while (view.getParent() != main.getBottomNavigation()) view = (View) view.getParent();
        view.performClick();
        AppHost.settle(3);
    }

    private static int rows(Uri uri, int categoryId) {
        try (Cursor c = AppHost.app().getContentResolver().query(uri, null, "category_id=?", new String[]{String.valueOf(categoryId)}, null)) {
            return c.getCount();
        }
    }

    /** The index of the feed's first block of the widget type. */
    private static int block(WidgetCategoryFragment feed, String type) {
        for (int i = 0; i < feed.items.size(); i++) {
            if (type.equals(feed.items.get(i).getCategoryItem().getWidgetCategory().getType())) return i;
        }
        throw new AssertionError("no " + type + " block");
    }

    @Test
    public void homeFeedShowsEveryBlockTypeOfTheData() throws Exception {
        WidgetCategoryFragment feed = start(AppHost.EXAMPLE);
        String[][] expected = {
                {"news", "NAJNOWSZE WIADOMOŚCI", "Nowy most na Wiśle otwarty dla ruchu"},
                {"slider", "Nowy most na Wiśle"},
                {"poll", "ANKIETA"},
                {"motto", "MOTTO DNIA"},
                {"weather", "POGODA", "Jutro", "-5°C"},
                {"upcoming_events", "IMPREZY W REGIONIE", "Koncert kolęd w filharmonii"},
                {"upcoming_events_days", "KALENDARZ IMPREZ", "Wigilia"},
                {"movie_premieres", "PREMIERY KINOWE", "Zimowa opowieść"},
                {"tv", "PELBETRO TV", "Otwarcie mostu na Wiśle – relacja"},
                {"sport_live", "Pelbetro FC", "1:0", "Orły Wisły"},
                {"report", "Raport", "Wypadek", "Kolizja na obwodnicy"},
                {"died", "NEKROLOGI", "Śp. Jan Kowalski"},
                {"contests_teaser", "KONKURSY", "Wygraj bilety na koncert kolęd"},
                {"ad"},
        };
        for (String[] type : expected) {
            int index = block(feed, type[0]);
            String shown = show(feed, index);
            assertTrue(type[0] + " has content", feed.items.get(index).getCategoryItem().hasContent());
            for (int t = 1; t < type.length; t++) {
                assertTrue(type[0] + " shows " + type[t] + ": " + shown, shown.contains(type[t]));
            }
        }
        for (String request : new String[]{"widget/list/najnowsze/25/0", "widget/item/slider", "widget/item/poll", "widget/item/motto",
                "widget/item/weather", "widget/item/upcoming_events", "widget/item/upcoming_events_days", "widget/item/movie_premieres",
                "widget/item/tv", "widget/group/optional", "widget/item/contests_teaser"}) {
            assertTrue(request, server.requests().contains("GET " + ApiServer.API + request));
        }
        // What came from the server is kept through the blocks' DAOs.
        assertEquals(3, rows(PelbetroContract.Weather.CONTENT_URI, 6));
        assertEquals(2, rows(PelbetroContract.MoviePremieres.CONTENT_URI, 9));
        assertEquals(1, rows(PelbetroContract.TVNews.CONTENT_URI, 10));
        // The two events blocks share one table: saving one keeps the other's rows.
        assertEquals(2, rows(PelbetroContract.UpcomingEvents.CONTENT_URI, 7));
        assertEquals(2, rows(PelbetroContract.UpcomingEvents.CONTENT_URI, 8));
        assertEquals(1, rows(PelbetroContract.ContestTeaser.CONTENT_URI, 14));
        assertEquals(1, rows(PelbetroContract.Poll.CONTENT_URI, 4));
    }

    @Test
    public void pullToRefreshReloadsTheVisibleBlocksFromTheServer() throws Exception {
        Path data = AppHost.data();
        WidgetCategoryFragment feed = start(data);
        int index = block(feed, "tv");
        assertTrue(show(feed, index).contains("Otwarcie mostu na Wiśle – relacja"));
        assertTrue(show(feed, 0).contains("Nowy most na Wiśle"));
        String news = new String(Files.readAllBytes(data.resolve("news/najnowsze.json")), StandardCharsets.UTF_8);
        Files.write(data.resolve("news/najnowsze.json"), news.replace("Nowy most na Wiśle otwarty dla ruchu", "Most zamknięty na noc").getBytes(StandardCharsets.UTF_8));
        Path tv = data.resolve("widgets/tv.json");
        Files.write(tv, new String(Files.readAllBytes(tv), StandardCharsets.UTF_8).replace("Otwarcie mostu", "Zamknięcie mostu").getBytes(StandardCharsets.UTF_8));

        feed.onRefresh();
        assertTrue(AppHost.until(10, () -> String.join(" | ", texts(feed.items.get(0).getCategoryItem())).contains("Most zamknięty na noc")));
        assertEquals(2, server.requests().stream().filter(r -> r.endsWith("widget/list/najnowsze/25/0")).count());

        // A block that was off screen loads again when scrolled to, and shows what its request stored.
        show(feed, index);
        assertTrue(AppHost.until(10, () -> String.join(" | ", texts(feed.items.get(index).getCategoryItem())).contains("Zamknięcie mostu na Wiśle")));
    }

    @Test
    public void failedBlockShowsItsErrorAndRetryLoadsIt() throws Exception {
        Path data = AppHost.data();
        Path weather = data.resolve("widgets/weather.json");
        byte[] forecast = Files.readAllBytes(weather);
        Files.delete(weather);
        WidgetCategoryFragment feed = start(data);
        WidgetCategoryRecyclerItem item = feed.items.get(block(feed, "weather")).getCategoryItem();
        feed.fastScrollView.scrollTo(0, item.getTop());
        assertTrue(AppHost.until(10, () -> texts(item).contains("Nie udało się pobrać prognozy pogody")));
        assertFalse(item.hasContent());

        Files.write(weather, forecast);
        viewWithText(item, "Spróbuj ponownie").performClick();
        assertTrue(AppHost.until(10, () -> texts(item).contains("Niedziela")));
    }

    @Test
    public void emptyOptionalBlocksTakeNoRoom() throws Exception {
        WidgetCategoryFragment feed = start(AppHost.data("widgets/optional.json", "{\"died\": [], \"report\": [], \"sport_live\": [], \"report_tags\": []}"));
        // The optional blocks follow the TV block in the example data.
        show(feed, block(feed, "tv"));
        assertTrue(AppHost.until(10, () -> server.requests().contains("GET " + ApiServer.API + "widget/group/optional")));
        String[] optional = {"sport_live", "report", "died"};
        AppHost.until(15, () -> Arrays.stream(optional).allMatch(type -> feed.items.get(block(feed, type)).getCategoryItem().getHeight() == 0));
        for (String type : optional) {
            assertEquals(type, 0, feed.items.get(block(feed, type)).getCategoryItem().getHeight());
        }
    }

    @Test
    public void tappingANewsRowOpensItsArticle() throws Exception {
        WidgetCategoryFragment feed = start(AppHost.EXAMPLE);
        show(feed, 0);
        View row = viewWithText(feed.items.get(0).getCategoryItem(), "Zimowe utrudnienia na drogach regionu");
        while (row.getId() != R.id.horizontal_news_cardview) row = (View) row.getParent();
        row.performClick();

        Intent article = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(102, article.getIntExtra("articleId", -1));
        ArticleActivity screen = (ArticleActivity) AppHost.launch(article);
        assertTrue(AppHost.until(15, () -> AppHost.texts(screen).contains("Zimowe utrudnienia na drogach regionu")));
    }

    @Test
    public void eachBottomNavTabShowsItsFragment() throws Exception {
        WidgetCategoryFragment feed = start(AppHost.EXAMPLE);
        WidgetCategoryActivity main = (WidgetCategoryActivity) feed.getActivity();

        tap(main, "Raporty");
        assertEquals("report", main.getBottomNavigation().getCheckedType());
        assertTrue(main.getCurrentFragment() instanceof WebViewFragment);
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /raport/")));

        tap(main, "Więcej");
        assertTrue(main.getCurrentFragment() instanceof ServicesListFragment);
        assertTrue(AppHost.texts(main).contains("Wyszukiwarka"));

        tap(main, "Główna");
        assertTrue(main.getCurrentFragment() instanceof WidgetCategoryFragment);
        assertTrue(AppHost.texts(main).contains("NAJNOWSZE WIADOMOŚCI"));
    }

    /** Starts the app with the extras that the app widget and links hand the splash; returns what the main screen opens. */
    private static Intent openedFromSplash(String key, Object value) throws Exception {
        Intent splash = new Intent(AppHost.app(), SplashscreenActivity.class);
        if (value instanceof Integer) splash.putExtra(key, (Integer) value); else splash.putExtra(key, (String) value);
        AppHost.launch(splash);
        Intent main = AppHost.settle(20);
        assertEquals(WidgetCategoryActivity.class.getName(), main.getComponent().getClassName());
        AppHost.launch(main);
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    @Test
    public void splashExtrasOpenOnTopOfTheMainScreen() throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
        Intent article = openedFromSplash("articleId", 103);
        assertEquals(ArticleSingleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(103, article.getIntExtra("articleId", -1));

        Intent service = openedFromSplash("REQ_FORCED_URL", "https://dev.portal.example/ogloszenia/");
        WebServicePOJO ads = service.getParcelableExtra(WebServicePOJO.class.getSimpleName());
        assertEquals("ads", ads.getType());
        assertEquals("https://dev.portal.example/ogloszenia/", service.getStringExtra("REQ_FORCED_URL"));
    }
}
