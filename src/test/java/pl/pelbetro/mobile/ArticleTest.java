package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.article.fragment.ArticleFragment;
import app.config.UrlRouter;
import app.onboarding.ArticleSwipeOnboarding;
import pl.pelbetro.mobile.activity.ArticleActivity;
import pl.pelbetro.mobile.activity.ArticleSingleActivity;
import pl.pelbetro.mobile.activity.SplashscreenActivity;
import pl.pelbetro.mobile.model.db.dao.NewsReadDAO;
import pl.pelbetro.mobile.model.db.dao.NewsStoredDAO;
import stub.ApiServer;

/** News categories and the article screens, on the example data. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    static final String LEAD_101 = "Po dwóch latach budowy kierowcy pojechali nowym mostem.";

    @Test
    public void categoryListPagesOnAndOpensArticlesToSwipe() throws Exception {
        ApiServer server = AppHost.serve(AppHost.EXAMPLE);
        try {
            Activity main = AppHost.startApp();
            click(main, "WIĘCEJ");
            Activity category = AppHost.launch(AppHost.settle(10));
            ViewPager pages = category.findViewById(R.id.activity_category_viewpager);
            // The tab the screen opens on lists its category's news, stored by the splash.
            assertTrue(AppHost.until(10, () -> pages.getCurrentItem() == 0 && AppHost.texts(category)
                    .containsAll(List.of("Nowy most na Wiśle otwarty dla ruchu", "Zimowe utrudnienia na drogach regionu"))));
            click(category, "Sport");
            assertTrue(AppHost.until(10, () -> pages.getCurrentItem() == 1
                    && AppHost.texts(category).contains("Wisła – Lech 2:1 po golu w doliczonym czasie")));
            // Sport shows the live banners (live/list) over its news.
            assertTrue(AppHost.until(10, () -> AppHost.texts(category).containsAll(List.of("Wisła", "2:1", "Lech", "Sesja rady miasta o budżecie"))));

            // The end of the first 25 asks for the next page from offset 25.
            RecyclerView list = (RecyclerView) AppHost.find(pages.getChildAt(1), v -> v instanceof RecyclerView);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            assertTrue(AppHost.until(10, () -> list.getAdapter().getItemCount() == 31));
            assertTrue(server.requests().contains("GET " + ApiServer.API + "widget/list/sport/25/25"));
            list.scrollToPosition(29);
            assertTrue(AppHost.until(5, () -> AppHost.texts(category).contains("Kontuzja przed meczem Widzew – Wisła")));

            list.scrollToPosition(0);
            AppHost.settle(2);
            click(category, "Wisła – Lech 2:1 po golu w doliczonym czasie");
            Intent open = AppHost.settle(10);
            assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(201, open.getIntExtra("articleId", 0));
            ArticleActivity article = (ArticleActivity) AppHost.launch(open);
            assertTrue(AppHost.until(10, () -> page(article, 0).contains("Zwycięskiego gola kibice zobaczyli w 93. minucie.")));
            assertTrue(AppHost.until(5, () -> NewsReadDAO.Companion.getNewsById(article.getContentResolver(), 201)));

            // The swipe hint on the first article drags the pager back to its page when it ends.
            assertTrue(AppHost.until(10, () -> article.getSupportFragmentManager().findFragmentByTag(ArticleSwipeOnboarding.class.getSimpleName()) == null));
            article.viewPager.setCurrentItem(1);
            assertTrue(AppHost.until(10, () -> page(article, 1).contains("Remis w meczu Stal – Zagłębie")
                    && page(article, 1).contains("Mecz otwierający rundę zakończył się bez bramek.")));
            // The page after it names an article the server does not have: it shows the error state.
            assertTrue(AppHost.until(10, () -> page(article, 2).contains("Nie udało się wczytać artykułu")));
            assertTrue(server.requests().contains("GET " + ApiServer.API + "news/show/203"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void articleShowsItsPartsAndSharesTheCanonicalLink() throws Exception {
        Path data = AppHost.data();
        // A sport result without a link shows its score and no live button.
        Path doc = data.resolve("articles/101.json");
        Files.writeString(doc, Files.readString(doc).replace("\"att\": {", "\"att\": {\"sport_result\": [{\"team_1\": \"Lechia\", \"team_2\": \"Arka\", \"score\": \"2:1\"}],"));
        ApiServer server = AppHost.serve(data);
        try {
            ArticleActivity article = openFirstNews(AppHost.startApp());
            List<String> shown = texts(article.adapter.fragments.get(0).getView());
            for (String part : new String[] {"2:1", "Lechia", "Nowy most na Wiśle otwarty dla ruchu", LEAD_101, "Most od strony rynku",
                    "Przeprawa ma cztery pasy ruchu, drogę rowerową i chodniki po obu stronach. Pierwsze auta wjechały na most w sobotę rano.",
                    "Pierwsze auta na moście", "Więcej o objazdach przeczytasz w raporcie o utrudnieniach.", "Otwarcie mostu",
                    "Panorama z pylonu", "Powiązane artykuły", "Zimowe utrudnienia na drogach regionu  3", "Jarmark świąteczny na rynku do niedzieli"}) {
                assertTrue(part + " in " + shown, shown.contains(part));
            }
            assertFalse(shown.contains("Relacja na żywo"));

            installHandler(new Intent(Intent.ACTION_CHOOSER));
            shadowOf(article).clickMenuItem(R.id.action_share);
            Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("https://www.portal.example/wiadomosci/nowy-most-na-wisle-n101.html", share.getStringExtra(Intent.EXTRA_TEXT));
            assertTrue(server.requests().contains("GET " + ApiServer.API + "canonical_link/https://dev.portal.example/nowy-most-na-wisle-n101.html"));

            // Without a canonical link on the server the article's own link is shared.
            Files.writeString(doc, Files.readString(doc).replaceAll("\\s*\"canonical_url\": \"[^\"]*\",", ""));
            shadowOf(article).clickMenuItem(R.id.action_share);
            share = started().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("https://dev.portal.example/nowy-most-na-wisle-n101.html", share.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            server.stop();
        }
    }

    @Test
    public void savedArticleOpensFromStoredWithTheServerStopped() throws Exception {
        ApiServer server = AppHost.serve(AppHost.EXAMPLE);
        Activity main = AppHost.startApp();
        try {
            ArticleActivity article = openFirstNews(main);
            shadowOf(article).clickMenuItem(R.id.action_store);
            assertNotNull(NewsStoredDAO.getNewsById(article.getContentResolver(), 101));
        } finally {
            server.stop();
        }
        // From the services list ("Więcej") of the main screen.
        click(main, "Więcej");
        AppHost.settle(3);
        RecyclerView services = main.findViewById(R.id.fragment_services_recyclerview);
        services.scrollToPosition(services.getAdapter().getItemCount() - 1);
        AppHost.settle(2);
        click(main, "Zapisane artykuły");
        Activity stored = AppHost.launch(AppHost.settle(5));
        assertTrue(AppHost.until(10, () -> AppHost.texts(stored).contains("Nowy most na Wiśle otwarty dla ruchu")));
        click(stored, "Nowy most na Wiśle otwarty dla ruchu");
        Intent open = AppHost.settle(5);
        assertTrue(open.getBooleanExtra("storedArticle", false));
        Activity single = AppHost.launch(open);
        assertTrue(AppHost.until(10, () -> AppHost.texts(single).contains(LEAD_101)));
        assertTrue(AppHost.texts(single).contains("Pierwsze auta na moście"));

        // A start that finds no internet (the probe fails here) offers the saved articles.
        AppHost.launch(new Intent(AppHost.app(), SplashscreenActivity.class));
        assertTrue(AppHost.until(15, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        Button button = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Zapisane artykuły", button.getText().toString());
        button.performClick();
        Intent offline = AppHost.settle(5);
        assertTrue(offline.getBooleanExtra("offline_stored", false));
        Activity offlineList = AppHost.launch(offline);
        assertTrue(AppHost.until(10, () -> AppHost.texts(offlineList).contains("Nowy most na Wiśle otwarty dla ruchu")));

        // A long press removes it, once confirmed.
        View row = AppHost.find(offlineList.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Nowy most na Wiśle otwarty dla ruchu"));
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.until(5, () -> AppHost.texts(offlineList).contains("Nie masz jeszcze zapisanych artykułów")));
        assertNull(NewsStoredDAO.getNewsById(offlineList.getContentResolver(), 101));
    }

    @Test
    public void unknownArticleShowsTheErrorStateAndRetryLoadsIt() throws Exception {
        Path data = AppHost.data();
        ApiServer server = AppHost.serve(data);
        try {
            Intent link = UrlRouter.createIntentForUrl(AppHost.app(), "https://dev.portal.example/nowe-rondo-n901.html");
            assertEquals(ArticleSingleActivity.class.getName(), link.getComponent().getClassName());
            Activity single = AppHost.launch(link);
            assertTrue(AppHost.until(10, () -> AppHost.texts(single).contains("Nie udało się wczytać artykułu")));

            Files.writeString(data.resolve("articles/901.json"), Files.readString(data.resolve("articles/103.json"))
                    .replace("\"id\": 103", "\"id\": 901").replace("Jarmark świąteczny na rynku do niedzieli", "Nowe rondo na obwodnicy"));
            click(single, "Spróbuj ponownie");
            assertTrue(AppHost.until(10, () -> AppHost.texts(single).contains("Nowe rondo na obwodnicy")));
        } finally {
            server.stop();
        }
    }

    /** From the main screen's news widget, the first news of "Najnowsze" (article 101). */
    static ArticleActivity openFirstNews(Activity main) throws Exception {
        click(main, "Nowy most na Wiśle otwarty dla ruchu  12");
        ArticleActivity article = (ArticleActivity) AppHost.launch(AppHost.settle(10));
        assertTrue(AppHost.until(10, () -> page(article, 0).contains(LEAD_101)));
        return article;
    }

    /** An app on the device that handles intents like this one. */
    static void installHandler(Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.viewer";
        app.activityInfo.name = "Viewer";
        shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** The next intent the app started (a chooser or another app's screen, too). */
    static Intent started() throws InterruptedException {
        Intent[] next = new Intent[1];
        assertTrue(AppHost.until(10, () -> (next[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null));
        return next[0];
    }

    /** The texts of the article pager's page at the position. */
    static List<String> page(ArticleActivity activity, int position) {
        ArticleFragment fragment = activity.adapter == null ? null : activity.adapter.fragments.get(position);
        return fragment == null || fragment.getView() == null ? List.of() : texts(fragment.getView());
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        AppHost.texts(root, out);
        return out;
    }

    static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Taps the first shown text that is the given one, through the nearest clickable view. */
    static void click(View root, String text) {
        View view = AppHost.find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text));
        assertNotNull("no \"" + text + "\" in " + texts(root), view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }
}
