package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.article.fragment.AlertLogFragment;
import app.config.ServerConfig;
import pl.pelbetro.mobile.activity.ArticleSingleActivity;
import pl.pelbetro.mobile.activity.settings.SettingsActivity;
import pl.pelbetro.mobile.widgets.bottomnav.BottomNavigationView;
import stub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
    }

    @After
    public void tearDown() {
        server.stop();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static View find(View view, String text) {
        return AppHost.find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static EditText editText(View view) {
        return (EditText) AppHost.find(view, v -> v instanceof EditText);
    }

    private static String lastToast() {
        List<String> texts = new ArrayList<>();
        if (ShadowToast.getLatestToast() != null) AppHost.texts(ShadowToast.getLatestToast().getView(), texts);
        return String.join(" ", texts);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        AppHost.texts(view, texts);
        return texts;
    }

    private static void assertNav(View nav, String... items) throws InterruptedException {
        AppHost.until(3, () -> texts(nav).equals(List.of(items)));
        assertEquals(List.of(items), texts(nav));
    }

    /** Taps a row of the settings screen and returns the screen it starts. */
    private static Activity fromSettings(int row) throws Exception {
        Activity settings = AppHost.launch(new Intent(AppHost.app(), SettingsActivity.class));
        settings.findViewById(row).performClick();
        return AppHost.launch(AppHost.settle(5));
    }

    private static float articleTextSize() throws Exception {
        Activity article = AppHost.launch(new Intent(AppHost.app(), ArticleSingleActivity.class).putExtra("articleId", 102));
        String paragraph = "Drogowcy pracują od nocy. Na trasie do Lipna obowiązuje objazd przez Brzeźno.";
        assertTrue(AppHost.until(10, () -> find(article.getWindow().getDecorView(), paragraph) != null));
        return ((TextView) find(article.getWindow().getDecorView(), paragraph)).getTextSize();
    }

    @Test
    public void fontSizePickedChangesArticleText() throws Exception {
        AppHost.startApp();
        float before = articleTextSize();
        Activity fonts = fromSettings(R.id.pref_fonts_clickable);
        ((SeekBar) fonts.findViewById(R.id.fonts_size)).setProgress(20 - 12);
        assertTrue(AppHost.texts(fonts).contains("20 sp"));
        assertEquals(20f / 17f, articleTextSize() / before, 0.01);
        assertTrue(AppHost.texts(AppHost.launch(new Intent(AppHost.app(), SettingsActivity.class))).contains("20 sp"));
    }

    @Test
    public void darkModeSwitchesTheThemeAndStaysOnNextStart() throws Exception {
        // the app has run once; then the settings screen alone: Robolectric can't recreate two screens at once, as the switch asks
        AppHost.startApp().finish();
        AppHost.settle(1);
        Activity settings = AppHost.launch(new Intent(AppHost.app(), SettingsActivity.class));
        settings.findViewById(R.id.pref_dark_mode_clickable).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        AppHost.settle(2);
        assertTrue(AppHost.texts(settings).contains("Włączony"));

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM); // as in a new process
        Activity main = AppHost.startApp();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        TypedValue background = new TypedValue();
        main.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertEquals(0xFF303030, background.data);
        assertEquals(0xFF121212, ContextCompat.getColor(main, R.color.background_hc));
    }

    @Test
    public void hdSwitchChangesThumbnailUrls() throws Exception {
        AppHost.startApp();
        Activity settings = AppHost.launch(new Intent(AppHost.app(), SettingsActivity.class));
        settings.findViewById(R.id.pref_hd_thumbs_clickable).performClick();
        AppHost.startApp();
        assertTrue(AppHost.until(10, () -> server.requests().contains("GET /images/most.png/89/59")));
    }

    @Test
    public void servicesListPinsServicesToTheBottomNav() throws Exception {
        AppHost.startApp();
        Activity list = fromSettings(R.id.pref_bottom_nav_clickable);
        AppHost.settle(2);
        BottomNavigationView nav = list.findViewById(R.id.activity_services_list_bottom_navigation);
        for (String service : new String[] {"Raporty czytelników", "Wyszukiwarka", "Ogłoszenia", "Imprezy"}) {
            assertTrue(service, AppHost.texts(list).contains(service));
        }
        assertNav(nav, "Główna", "Raporty", "Pusty", "Pusty", "Więcej");

        ((View) find(list.getWindow().getDecorView(), "Ogłoszenia").getParent()).performClick();
        assertNav(nav, "Główna", "Raporty", "Ogłoszenia", "Pusty", "Więcej");
        ((View) find(list.getWindow().getDecorView(), "Ogłoszenia").getParent()).performClick();
        assertEquals(list.getString(R.string.fragment_services_list_item_is_added), lastToast());
        ((View) find(list.getWindow().getDecorView(), "Wyszukiwarka").getParent()).performClick();
        assertEquals(list.getString(R.string.fragment_services_list_item_cant_add), lastToast());
        View item = find(nav, "Raporty");
        while (item.getParent() != nav) item = (View) item.getParent();
        item.performClick(); // a tap on the bar in edit mode unpins
        assertNav(nav, "Główna", "Pusty", "Ogłoszenia", "Pusty", "Więcej");

        // a long press pins a launcher shortcut to the service
        ((View) find(list.getWindow().getDecorView(), "Imprezy").getParent()).performLongClick();
        ShortcutManager shortcuts = list.getSystemService(ShortcutManager.class);
        assertTrue(AppHost.until(10, () -> !shortcuts.getPinnedShortcuts().isEmpty()));
        assertEquals("Imprezy", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());

        Activity main = AppHost.startApp();
        List<String> mainNav = texts(main.findViewById(R.id.activity_widget_category_bottom_navigation));
        assertTrue(mainNav.contains("Ogłoszenia"));
        assertFalse(mainNav.contains("Raporty"));
    }

    @Test
    public void devHostDialogSavesAHostTheNextStartUses() throws Exception {
        AppHost.startApp();
        ServerConfig.saveDevHost(null, AppHost.app());
        Activity settings = AppHost.launch(new Intent(AppHost.app(), SettingsActivity.class));
        AppHost.settle(2);
        assertNull(((FragmentActivity) settings).getSupportFragmentManager().findFragmentByTag(AlertLogFragment.class.getSimpleName()));
        for (String host : new String[] {"nope", "dev"}) {
            settings.findViewById(R.id.pref_about_clickable).performClick();
            Activity about = AppHost.launch(AppHost.settle(5));
            View title = about.findViewById(R.id.about_title);
            for (int i = 0; i < 6; i++) title.performClick();
            title.performLongClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            editText(dialog.getWindow().getDecorView()).setText(" " + host.toUpperCase() + " ");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(AppHost.until(10, () -> !lastToast().isEmpty()));
            assertEquals(host.equals("dev") ? "Zrestartuj aplikację" : "Błąd połaczenia", lastToast());
            assertEquals(host.equals("dev") ? "dev" : null, AppHost.app().getSharedPreferences("server_config", 0).getString("dev_host", null));
            ShadowToast.reset();
        }

        Activity main = AppHost.startApp();
        assertEquals("dev.portal.example/webapi/v2/android/", ServerConfig.getApiBaseUrl());
        assertTrue(AppHost.until(10, () -> AppHost.texts(main).contains("Nowy most na Wiśle otwarty dla ruchu")));
        settings = AppHost.launch(new Intent(AppHost.app(), SettingsActivity.class));
        AppHost.settle(2);
        assertNotNull(((FragmentActivity) settings).getSupportFragmentManager().findFragmentByTag(AlertLogFragment.class.getSimpleName()));
    }
}
