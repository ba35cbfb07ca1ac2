package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import app.article.fragment.WidgetCategoryFragment;
import app.onboarding.BottomNavMoreOnboarding;
import app.onboarding.EditBottomNavOnboarding;
import app.onboarding.NewsCategoryMoreOnboarding;
import app.onboarding.OnboardingFragment;
import app.onboarding.PinWebServiceOnboarding;
import app.util2.RateUsDialogs;
import pl.pelbetro.mobile.activity.ArticleActivity;
import pl.pelbetro.mobile.activity.SplashscreenActivity;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import stub.ApiServer;

/** Onboarding hints, the rate-us dialog and the new-version prompt, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private ApiServer server;

    @Before
    public void freshProcess() {
        // What the app keeps in memory for the life of its process.
        OnboardingFragment.shownKeys.clear();
        RateUsDialogs.lastCheckTime = 0;
        RateUsDialogs.pendingReason = null;
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** The example config with the given members added (arrays are appended to). */
    private static Path config(String members) throws Exception {
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(AppHost.EXAMPLE.resolve("config.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject extra = JsonParser.parseString(members).getAsJsonObject();
        for (String key : extra.keySet()) {
            if (config.has(key) && config.get(key).isJsonArray()) config.getAsJsonArray(key).addAll(extra.getAsJsonArray(key));
            else config.add(key, extra.get(key));
        }
        return AppHost.data("config.json", config.toString());
    }

    /** Starts the app from its launcher; returns the main screen's controller. */
    private static ActivityController<WidgetCategoryActivity> start() throws Exception {
        AppHost.launch(new Intent(AppHost.app(), SplashscreenActivity.class));
        Intent next = AppHost.settle(20);
        assertEquals(WidgetCategoryActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WidgetCategoryActivity.class, next).setup();
    }

    private static Fragment hint(WidgetCategoryActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_pelbetro_fullscreen_container);
    }

    /** Taps the bottom navigation item with the title; the hints it brings are waited for by the caller. */
    private static void tap(WidgetCategoryActivity main, String title) {
        View view = find(main.getBottomNavigation(), title);
        while (view.getParent() != main.getBottomNavigation()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        return AppHost.find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    @Test
    public void mainScreenHintsShowOnceEachOnTheirOpening() throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
        WidgetCategoryActivity first = start().get();
        assertFalse("no hint on the first opening", AppHost.until(4, () -> hint(first) != null));

        WidgetCategoryActivity second = start().get();
        assertTrue(AppHost.until(5, () -> hint(second) instanceof BottomNavMoreOnboarding));
        assertTrue(AppHost.texts(second).contains("Tu znajdziesz wszystkie serwisy"));

        // The category hint waits for an opening after the bottom-nav one.
        WidgetCategoryActivity third = start().get();
        assertTrue(AppHost.until(8, () -> hint(third) instanceof NewsCategoryMoreOnboarding));
        assertTrue(AppHost.texts(third).contains("Dotknij, aby zobaczyć więcej wiadomości z tej kategorii"));

        OnboardingFragment.shownKeys.clear();
        WidgetCategoryActivity fourth = start().get();
        assertFalse(AppHost.until(5, () -> hint(fourth) != null));
    }

    @Test
    public void servicesListHintsShowOnceAndRetireTheBottomNavHint() throws Exception {
        // The pin hint points at the sixth service of the list, so the list needs six.
        StringBuilder services = new StringBuilder();
        for (String name : new String[]{"pogoda", "kino", "nekrologi"}) {
            services.append(services.length() == 0 ? "" : ",").append("{\"fullname\": \"").append(name).append("\", \"icon\": \"https://dev.portal.example/images/ic_events.png\", \"base_url\": [\"https://dev.portal.example/")
                    .append(name).append("/\"], \"type\": \"").append(name).append("\", \"bottom_bar_index\": -1}");
        }
        server = AppHost.serve(config("{\"web_services\": [" + services + "]}"));
        WidgetCategoryActivity first = start().get();
        tap(first, "Więcej");
        assertTrue(AppHost.until(5, () -> hint(first) instanceof EditBottomNavOnboarding));
        assertTrue(AppHost.texts(first).contains("Dopasuj dolny pasek do siebie"));
        assertTrue("the hint goes by itself", AppHost.until(8, () -> hint(first) == null));
        tap(first, "Główna");
        AppHost.settle(2);
        tap(first, "Więcej");
        assertFalse(AppHost.until(3, () -> hint(first) != null));

        // The services list was opened: the bottom-nav hint is no longer offered.
        OnboardingFragment.shownKeys.clear();
        WidgetCategoryActivity second = start().get();
        assertFalse(AppHost.until(4, () -> hint(second) instanceof BottomNavMoreOnboarding));
        tap(second, "Więcej");
        assertTrue(AppHost.until(5, () -> hint(second) instanceof PinWebServiceOnboarding));
        assertTrue(AppHost.texts(second).contains("Przytrzymaj serwis, aby przypiąć go do dolnego paska"));
    }

    /** Opens the first news row's article, swipes through the pages given, and goes back. */
    private static void readArticles(ActivityController<WidgetCategoryActivity> main, int... pages) throws Exception {
        WidgetCategoryFragment feed = (WidgetCategoryFragment) main.get().getCurrentFragment();
        assertTrue(AppHost.until(10, () -> find(feed.items.get(0).getCategoryItem(), "Nowy most na Wiśle") != null));
        View row = find(feed.items.get(0).getCategoryItem(), "Nowy most na Wiśle");
        while (row.getId() != R.id.horizontal_news_cardview) row = (View) row.getParent();
        row.performClick();
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        main.pause().stop();
        ActivityController<ArticleActivity> article = Robolectric.buildActivity(ArticleActivity.class, intent).setup();
        AppHost.settle(2);
        for (int page : pages) {
            article.get().viewPager.setCurrentItem(page);
            AppHost.settle(1);
        }
        article.pause().stop().destroy();
        main.restart().start().resume();
        AppHost.settle(2);
    }

    @Test
    public void rateUsDialogAppearsAfterTheFourthArticleSwipe() throws Exception {
        server = AppHost.serve(config("{\"feature_flags\": {\"rate_us_enabled\": true}}"));
        // The dialog is offered from the fifth opening on.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putInt("opened", 4).commit();
        ActivityController<WidgetCategoryActivity> main = start();

        readArticles(main, 1, 2, 1);
        assertFalse(AppHost.texts(main.get()).contains("Podoba Ci się aplikacja?"));

        readArticles(main, 1, 2, 1, 0);
        assertTrue(AppHost.texts(main.get()).contains("Podoba Ci się aplikacja?"));
        assertEquals(1, RateUsDialogs.getShownCount(AppHost.app()));
    }

    @Test
    public void newVersionPromptShowsOnTheMainScreenUntilAnswered() throws Exception {
        server = AppHost.serve(config("{\"app_version\": {\"version\": 99999, \"info\": \"Nowa wersja z mapą imprez\", \"frequency\": 86400}}"));
        WidgetCategoryActivity main = start().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertTrue(AppHost.texts(main).contains("Nowa wersja z mapą imprez"));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(1);

        // Answered: the next start within the day given by the config asks no more.
        ShadowAlertDialog.reset();
        start();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
