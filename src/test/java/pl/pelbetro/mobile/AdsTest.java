package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import pl.pelbetro.mobile.activity.ArticleSingleActivity;
import pl.pelbetro.mobile.widgets.ads.AdBannerWidget;
import pl.pelbetro.mobile.widgets.widget.AdWidgetRecyclerItem;
import stub.ApiServer;

/**
 * Ad banners: the home screen's ad block (a JSON zone) and an article's ad (a VAST zone), served by
 * the stand-in ad service, which counts the banners' views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall screen lays out every home block
public class AdsTest {
    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeAdBlockShowsItsZoneAndCountsAView() throws Exception {
        server = AppHost.serve(AppHost.data("config.json", VotingTest.homeConfig("news", "ad")));
        Activity home = AppHost.startApp();
        assertTrue(AppHost.until(10, () -> !server.received("ads/impression").isEmpty()));
        AdBannerWidget banner = VotingTest.only(home, AdBannerWidget.class);
        assertTrue(banner.isShown());
        assertEquals("https://dev.portal.example/images/ic_ads.png", shadowOf(banner.webView).getLastLoadedUrl());
        assertEquals(List.of(Map.of("zone", "strona-glowna", "bannerid", "7", "campaignid", "12", "zoneid", "3", "cb", "8a51")),
                server.received("ads/impression"));
    }

    @Test
    public void articleAdShowsItsVastZoneCountsAViewAndOpensItsTarget() throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
        ArticleSingleActivity screen = VotingTest.openArticle(110);
        assertTrue(AppHost.until(5, () -> !server.received("ads/impression").isEmpty()));
        AdBannerWidget banner = VotingTest.only(screen, AdBannerWidget.class);
        assertTrue(banner.isShown());
        assertEquals("https://dev.portal.example/images/jarmark.png", shadowOf(banner.webView).getLastLoadedUrl());
        assertEquals(List.of(Map.of("zone", "artykul", "bannerid", "9", "campaignid", "12", "zoneid", "5", "cb", "41c2")),
                server.received("ads/impression"));

        VotingTest.tap(banner.webView);
        Intent target = AppHost.settle(3);
        assertEquals(ArticleSingleActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(103, target.getIntExtra("articleId", -1));
    }

    @Test
    public void aZoneWithoutAUsableBannerShowsNothing() throws Exception {
        JsonObject zone = JsonParser.parseString(Files.readString(AppHost.EXAMPLE.resolve("ads/strona-glowna.json"))).getAsJsonObject();
        zone.remove("impression");
        JsonObject article = JsonParser.parseString(Files.readString(AppHost.EXAMPLE.resolve("articles/110.json"))).getAsJsonObject();
        article.getAsJsonObject("att").getAsJsonArray("ads").get(0).getAsJsonObject().addProperty("url", "https://dev.portal.example/ads/brak");
        server = AppHost.serve(AppHost.data("config.json", VotingTest.homeConfig("news", "ad"), "ads/strona-glowna.json", zone.toString(),
                "articles/110.json", article.toString()));

        Activity home = AppHost.startApp();
        AppHost.settle(3);
        assertTrue(server.requests().contains("GET /ads/strona-glowna"));
        AdWidgetRecyclerItem block = VotingTest.only(home, AdWidgetRecyclerItem.class);
        assertEquals(0, VotingTest.all(block, AdBannerWidget.class).size());

        ArticleSingleActivity screen = VotingTest.openArticle(110);
        AppHost.settle(2);
        assertTrue(server.requests().contains("GET /ads/brak"));
        assertEquals(View.GONE, VotingTest.only(screen, AdBannerWidget.class).getVisibility());
        assertTrue(server.received("ads/impression").isEmpty());
    }
}
