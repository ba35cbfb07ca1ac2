package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.adapter.SearchHintAdapter;
import app.article.fragment.WebViewFragment;
import app.article.fragment.WidgetCategoryFragment;
import pl.pelbetro.mobile.activity.WebViewActivity;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import pl.pelbetro.mobile.activity.webview.AdsPaymentWebActivity;
import pl.pelbetro.mobile.activity.webview.AdsWebActivity;
import pl.pelbetro.mobile.activity.webview.CustomURLWebViewActivity;
import pl.pelbetro.mobile.activity.webview.EventsWebActivity;
import pl.pelbetro.mobile.activity.webview.SearchResultActivity;
import pl.pelbetro.mobile.activity.webview.SportWebActivity;
import pl.pelbetro.mobile.widgets.widget.SearchView;
import stub.ApiServer;

/**
 * Web services from the app's start: a service of the config opens its page; the page's micro
 * actions (passed to the bridge as the page's script does: Robolectric runs no JavaScript) build
 * the calendar, contact and URL intents; search hints and results; external links in a custom tab
 * with the copy-link item; the classifieds' payment page; the sport page's keep-screen-on toggle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebServicesTest.FilterThread.class)
public class WebServicesTest {
    private ApiServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void eventsServiceOpensItsPageAndItsMicroActionsBuildIntents() throws Exception {
        IntentFilter calendarApp = new IntentFilter(Intent.ACTION_INSERT);
        calendarApp.addDataScheme("content");
        calendarApp.addDataAuthority(CalendarContract.AUTHORITY, null);
        install("org.example.calendar", calendarApp);
        install("org.example.contacts", new IntentFilter(Intent.ACTION_INSERT, ContactsContract.RawContacts.CONTENT_TYPE));
        install("org.example.browser", browsing());
        WebViewActivity events = openService("Imprezy");
        assertEquals(EventsWebActivity.class, events.getClass());
        assertTrue(server.requests().contains("GET /imprezy/"));
        assertTrue(AppHost.texts(events).contains("Imprezy"));

        String page = page("imprezy/index.html");
        String actions = find(page, "id=\"micro-actions\">(.*?)</script>");
        WebViewActivity.MicroActionsJSInterface bridge = bridge(events, "MicroActionsJSI");
        bridge.parseMicroActions(find(page, "parseMicroActions\\('([^']*)'"), actions);
        AppHost.until(2, () -> events.fab.getScaleX() == 1f);
        assertTrue(events.fab.expanded);
        assertEquals("Dodaj do kalendarza", events.fab.textView.getText().toString());
        Menu menu = events.getToolbar().getMenu();
        assertNotNull(item(menu, "Organizator"));

        // the main action: the page reveals its dates, and the one picked goes to the calendar
        events.fab.performClick();
        assertTrue(shadowOf(events.getNestedWebView()).getLastLoadedUrl().startsWith("javascript:getRevealedMicroActions("));
        bridge.parseRevealedMicroActions(actions);
        AppHost.until(2, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dates = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dates.getListView().getAdapter().getCount());
        shadowOf(dates).clickOnItem(1);
        Intent calendar = shadowOf(events).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals(1797670800000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("Jarmark świąteczny", calendar.getStringExtra(CalendarContract.Events.TITLE));

        // a menu action with one option does it at once
        menu.performIdentifierAction(item(menu, "Organizator").getItemId(), 0);
        bridge.parseRevealedMicroActions(actions);
        Intent contact = shadowOf(events).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Biuro jarmarku", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("123456789", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        menu.performIdentifierAction(item(menu, "Program").getItemId(), 0);
        bridge.parseRevealedMicroActions(actions);
        Intent program = shadowOf(events).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, program.getAction());
        assertEquals("https://dev.portal.example/imprezy/program.html", program.getDataString());
    }

    @Test
    public void microActionsThePageGetsWrongAreRefused() throws Exception {
        WebViewActivity events = openService("Imprezy");
        WebViewActivity.MicroActionsJSInterface bridge = bridge(events, "MicroActionsJSI");

        // two actions under one tag, or none valid: nothing is shown, and show calls stay ignored
        bridge.parseMicroActions("a", "[{\"type\":\"url\",\"label\":\"A\",\"tag\":\"x\",\"main\":true,\"url\":[\"https://dev.portal.example/\"]},"
                + "{\"type\":\"url\",\"label\":\"B\",\"tag\":\"x\",\"url\":[\"https://dev.portal.example/\"]}]");
        bridge.parseMicroActions("a", "[{\"type\":\"fax\",\"label\":\"A\",\"tag\":\"x\",\"main\":true}]");
        bridge.showMainMicroAction();
        AppHost.until(1, () -> false);
        assertFalse(events.fab.expanded);

        // a revealed list without the picked action resets the actions
        bridge.parseMicroActions("b", "[{\"type\":\"calendar\",\"label\":\"Termin\",\"tag\":\"t\",\"main\":true}]");
        assertTrue(events.fab.expanded);
        events.fab.performClick();
        bridge.parseRevealedMicroActions("[{\"type\":\"calendar\",\"label\":\"Inny\",\"tag\":\"u\",\"begin\":[1],\"end\":[2]}]");
        assertEquals(AppHost.app().getString(R.string.micro_action_failed), toast());
        assertFalse(events.fab.expanded);

        // with no contacts app the action can't be done, and the app says so
        bridge.parseMicroActions("c", "[{\"type\":\"contact\",\"label\":\"Kontakt\",\"tag\":\"k\",\"main\":true}]");
        events.fab.performClick();
        bridge.parseRevealedMicroActions("[{\"type\":\"contact\",\"label\":\"Kontakt\",\"tag\":\"k\",\"name\":\"Biuro\",\"phone\":\"123456789\"}]");
        assertEquals(AppHost.app().getString(R.string.error_no_app_for_intent), toast());
        assertNull(shadowOf(events).getNextStartedActivity());
    }

    @Test
    public void searchShowsTheServersHintsAndOpensTheResultsPage() throws Exception {
        install("org.example.browser", browsing());
        server = AppHost.serve(AppHost.EXAMPLE);
        WidgetCategoryActivity main = (WidgetCategoryActivity) AppHost.startApp();
        SearchView search = ((WidgetCategoryFragment) main.getCurrentFragment()).searchView;
        ListView hints = search.findViewById(R.id.widget_search_hint_listview);

        search.searchEditText.setText("J");
        search.searchEditText.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertEquals(AppHost.app().getString(R.string.search_edittext_toast_too_short), toast());

        search.searchEditText.setText("jar");
        assertTrue(AppHost.until(10, () -> search.hintAdapter.getCount() == 3 && AppHost.texts(main).contains("Jarmark świąteczny")));
        assertTrue(server.requests().contains("GET /webapi/v2/android/search/hint/jar"));
        List<String> shown = AppHost.texts(main);
        assertTrue(shown.contains("Jarmark świąteczny"));
        assertTrue(shown.contains("Rynek, jarmark (pokaż na mapie)"));

        // a hint with coordinates opens the map
        clickHint(hints, "Rynek, jarmark");
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://maps.google.com/maps?q=loc:52.2297,21.0122 (Rynek, jarmark)", map.getDataString());

        search.searchEditText.setText("jarm");
        assertTrue(AppHost.until(10, () -> search.hintAdapter.getCount() == 3));
        clickHint(hints, "Jarmark świąteczny");
        Intent results = AppHost.settle(3);
        assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
        SearchResultActivity page = (SearchResultActivity) AppHost.launch(results);
        assertEquals("https://dev.portal.example/szukaj/Jarmark świąteczny/", page.url);
        assertTrue(AppHost.until(10, () -> server.requests().contains("GET /szukaj/Jarmark%20%C5%9Bwi%C4%85teczny/")));

        // the results screen's own search bar
        TextView bar = page.findViewById(R.id.activity_search_edittext);
        assertEquals("Jarmark świąteczny", bar.getText().toString());
        bar.setText("Most");
        assertTrue(AppHost.until(10, () -> AppHost.texts(page).contains("Most na Wiśle")));
        bar.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://dev.portal.example/szukaj/Most/", page.url);
        assertTrue(AppHost.until(10, () -> server.requests().contains("GET /szukaj/Most/")));
    }

    @Test
    public void linksInABottomNavTabOpenTheirOwnScreens() throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
        WidgetCategoryActivity main = (WidgetCategoryActivity) AppHost.startApp();
        assertTrue(click(main.getBottomNavigation(), "Raporty"));
        AppHost.settle(3);
        WebViewFragment tab = (WebViewFragment) main.getCurrentFragment();
        assertTrue(AppHost.until(10, () -> server.requests().contains("GET /raport/")));

        tapLink(tab.webView, "https://dev.portal.example/imprezy/");
        Intent service = shadowOf(main).getNextStartedActivity();
        assertEquals(EventsWebActivity.class.getName(), service.getComponent().getClassName());
        assertEquals("https://dev.portal.example/imprezy/", service.getStringExtra("REQ_FORCED_URL"));
        tapLink(tab.webView, "https://dev.portal.example/jarmark-swiateczny-n103.html");
        assertEquals(103, shadowOf(main).getNextStartedActivity().getIntExtra("articleId", -1));
    }

    @Test
    public void externalLinkOpensInACustomTabWithTheCopyLinkItem() throws Exception {
        WebViewActivity events = openService("Imprezy");
        String link = find(page("imprezy/index.html"), "href=\"(https://bilety[^\"]*)\"");

        // no browser with custom tabs: the app's own web screen
        tapLink(events.getNestedWebView(), link);
        Intent own = shadowOf(events).getNextStartedActivity();
        assertEquals(CustomURLWebViewActivity.class.getName(), own.getComponent().getClassName());
        assertEquals(link, own.getStringExtra("REQ_FORCED_URL"));

        install("org.example.browser", browsing());
        ShadowPackageManager packages = shadowOf(AppHost.app().getPackageManager());
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));

        tapLink(events.getNestedWebView(), link);
        Intent tab = shadowOf(events).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(link, tab.getDataString());
        assertEquals("org.example.browser", tab.getPackage());
        ArrayList<Bundle> items = tab.getParcelableArrayListExtra(CustomTabsIntent.EXTRA_MENU_ITEMS);
        assertEquals(1, items.size());
        assertEquals("Kopiuj link", items.get(0).getString(CustomTabsIntent.KEY_MENU_ITEM_TITLE));

        ((PendingIntent) items.get(0).getParcelable(CustomTabsIntent.KEY_PENDING_INTENT)).send();
        AppHost.until(1, () -> false);
        ClipboardManager clipboard = (ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getUri().toString());
        assertEquals("Link skopiowany do schowka", toast());
    }

    @Test
    public void startPaymentOpensTheCheckoutWithThePostedData() throws Exception {
        WebViewActivity ads = openService("Ogłoszenia");
        assertEquals(AdsWebActivity.class, ads.getClass());
        assertTrue(ads.getToolbar().getMenu().findItem(R.id.action_ads_add).isVisible());
        Matcher call = Pattern.compile("startPayment\\('([^']*)', '([^']*)'\\)").matcher(page("ogloszenia/index.html"));
        assertTrue(call.find());

        AdsWebActivity.AdsJSInterface bridge = bridge(ads, "AndroidJSI");
        bridge.startPayment(call.group(1), call.group(2));
        ShadowActivity.IntentForResult started = shadowOf(ads).getNextStartedActivityForResult();
        AdsPaymentWebActivity payment = (AdsPaymentWebActivity) AppHost.launch(started.intent);
        assertTrue(AppHost.until(10, () -> server.received("platnosc/").size() == 1));
        Map<String, String> posted = server.received("platnosc/").get(0);
        assertEquals("512", posted.get("ogloszenie"));
        assertEquals("9.99", posted.get("kwota"));

        // the checkout's way back to the portal closes it and the classifieds load that page
        WebView checkout = payment.findViewById(R.id.activity_ads_payment_webview);
        String back = find(page("platnosc/index.html"), "href=\"([^\"]*)\"");
        tapLink(checkout, back);
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        shadowOf(ads).receiveResult(started.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        assertEquals(back, ads.url);
        assertTrue(AppHost.until(10, () -> server.requests().contains("GET /ogloszenia/?platnosc=przerwana")));
        ads.supportInvalidateOptionsMenu();
        assertTrue(AppHost.until(2, () -> !ads.getToolbar().getMenu().findItem(R.id.action_ads_add).isVisible()));

        // cancelled: the classifieds stay on their page
        bridge.startPayment(call.group(1), call.group(2));
        started = shadowOf(ads).getNextStartedActivityForResult();
        payment = (AdsPaymentWebActivity) AppHost.launch(started.intent);
        payment.findViewById(R.id.activity_ads_payment_cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        shadowOf(ads).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(back, ads.url);
    }

    @Test
    public void sportPageKeepsTheScreenOnWhenAsked() throws Exception {
        SportWebActivity sport = (SportWebActivity) openService("Relacje sportowe na żywo");
        Menu menu = sport.getToolbar().getMenu();
        MenuItem keepOn = menu.findItem(R.id.action_autodim);
        assertFalse(keepOn.isVisible());

        String report = find(page("relacje/index.html"), "href=\"([^\"]*)\"");
        tapLink(sport.getNestedWebView(), report);
        assertTrue(AppHost.until(10, keepOn::isVisible));
        assertFalse(sport.getContainer().getKeepScreenOn());

        menu.performIdentifierAction(R.id.action_autodim, 0);
        assertTrue(sport.getContainer().getKeepScreenOn());
        assertEquals(AppHost.app().getString(R.string.live_autodim_on), toast());

        // off the live report the screen may sleep again, and the choice comes back on it
        tapLink(sport.getNestedWebView(), "https://dev.portal.example/relacje/");
        assertTrue(AppHost.until(10, () -> !keepOn.isVisible()));
        assertFalse(sport.getContainer().getKeepScreenOn());
        tapLink(sport.getNestedWebView(), report);
        assertTrue(AppHost.until(10, () -> sport.getContainer().getKeepScreenOn()));

        menu.performIdentifierAction(R.id.action_autodim, 0);
        assertFalse(sport.getContainer().getKeepScreenOn());
        assertEquals(AppHost.app().getString(R.string.live_autodim_off), toast());
    }

    /** Starts the app, opens "Więcej" in the bottom bar and the named service there; waits for its page. */
    private WebViewActivity openService(String name) throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
        Activity main = AppHost.startApp();
        assertTrue(click(main.getWindow().getDecorView(), "Więcej"));
        AppHost.settle(2);
        assertTrue(click(main.getWindow().getDecorView(), name));
        WebViewActivity service = (WebViewActivity) AppHost.launch(AppHost.settle(3));
        assertTrue(AppHost.until(10, () -> service.anyPageLoaded));
        return service;
    }

    /**
     * The platform's Filter runs performFiltering on its own worker thread and hands the results to
     * the main thread; Robolectric's shadow runs it at once on the caller's thread, where the hint
     * filter, which waits for the server's answer that Volley delivers on the main thread, would
     * wait forever.
     */
    @Implements(Filter.class)
    public static class FilterThread {
        @RealObject
        private Filter filter;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            reflector(Platform.class, filter).filter(constraint, listener);
        }

        @ForType(Filter.class)
        public interface Platform {
            @Direct
            void filter(CharSequence constraint, Filter.FilterListener listener);
        }
    }

    /** An app of the device whose one activity takes what the filter says (as a default choice). */
    private static void install(String pkg, IntentFilter filter) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private static IntentFilter browsing() {
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("https");
        return web;
    }

    /** A tap on a link of the page: the WebView's client may take it, else the WebView loads it. */
    private static void tapLink(WebView web, String url) {
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
    }

    /** The object the activity registered with its WebView under the page's name for it. */
    @SuppressWarnings("unchecked")
    private static <T> T bridge(Activity activity, String name) {
        return (T) shadowOf(((WebViewActivity) activity).getNestedWebView()).getJavascriptInterface(name);
    }

    /** The text of the last toast (the app's toasts have their own view). */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toaster_text)).getText().toString();
    }

    private static String page(String rel) throws Exception {
        return new String(Files.readAllBytes(AppHost.EXAMPLE.resolve("pages").resolve(rel)), StandardCharsets.UTF_8);
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        assertTrue(regex, m.find());
        return m.group(1);
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        return null;
    }

    private static void clickHint(ListView hints, String name) {
        for (int i = 0; i < hints.getAdapter().getCount(); i++) {
            if (name.equals(((SearchHintAdapter.SearchHint) hints.getAdapter().getItem(i)).name)) {
                hints.performItemClick(hints.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no hint " + name);
    }

    /** Taps the first shown text that is the given one, through the nearest clickable view. */
    private static boolean click(View root, String text) {
        View view = AppHost.find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()));
        while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view != null && view.performClick();
    }
}
