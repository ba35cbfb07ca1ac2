package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.pelbetro.mobile.activity.ArticleActivity;
import pl.pelbetro.mobile.activity.ArticleSingleActivity;
import pl.pelbetro.mobile.activity.GalleryActivity;
import pl.pelbetro.mobile.activity.VideoActivity;
import stub.ApiServer;

/** Photo gallery, video and panorama of an article, on the example data. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void photoOpensTheGalleryAtItAndSwipesThroughThePhotos() throws Exception {
        ApiServer server = AppHost.serve(AppHost.EXAMPLE);
        try {
            ArticleActivity article = ArticleTest.openFirstNews(AppHost.startApp());
            View page = article.adapter.fragments.get(0).getView();
            VrPanoramaView panorama = (VrPanoramaView) AppHost.find(page, v -> v instanceof VrPanoramaView);
            assertTrue(AppHost.until(10, () -> panorama.getVisibility() == View.VISIBLE
                    && ((ImageView) panorama.getChildAt(0)).getDrawable() != null));

            // The media list lays over the article at the tapped photo (the video comes first).
            ArticleTest.click(page, "Pierwsze auta na moście");
            View overlay = article.findViewById(R.id.activity_pelbetro_fullscreen_container);
            assertTrue(AppHost.until(5, () -> AppHost.find(overlay, v -> v instanceof ListView) != null));
            ListView list = (ListView) AppHost.find(overlay, v -> v instanceof ListView);
            assertEquals(5, list.getCount());
            assertEquals(2, list.getFirstVisiblePosition());

            ArticleTest.click(overlay, "Pierwsze auta na moście");
            Intent open = AppHost.settle(5);
            assertEquals(GalleryActivity.class.getName(), open.getComponent().getClassName());
            GalleryActivity gallery = (GalleryActivity) AppHost.launch(open);
            assertEquals("2 / 4", gallery.counterView.getText().toString());
            assertEquals("Pierwsze auta na moście\nFot. Jan Kowalski", gallery.descriptionView.getText().toString());
            gallery.viewPager.setCurrentItem(2);
            assertEquals("3 / 4", gallery.counterView.getText().toString());
            assertEquals("Wstęga przecięta\nFot. Ewa Lis", gallery.descriptionView.getText().toString());
            gallery.finish();
            assertEquals(2, shadowOf(gallery).getResultIntent().getIntExtra("position", -1));

            // An article with a single photo opens the gallery straight away.
            ArticleTest.click(article.adapter.fragments.get(1).getView(), "Pług na drodze");
            GalleryActivity single = (GalleryActivity) AppHost.launch(AppHost.settle(5));
            assertEquals("1 / 1", single.counterView.getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void videoLinksOpenTheStreamOrTheirApps() throws Exception {
        ApiServer server = AppHost.serve(AppHost.data("articles/103.json", """
                {"id": 103, "title": "Jarmark świąteczny na rynku do niedzieli", "title_add": "",
                 "content": "[lead]Na rynku stanęło czterdzieści stoisk.[/lead][nl][nl][att.videos.0][nl][nl][att.videos.1][nl][nl][att.videos.2]",
                 "author": "Maria Zając", "publicate_date": "2026-12-17 18:05:00", "comments_number": 0, "photos_number": 0, "videos_number": 3,
                 "share_url": "https://dev.portal.example/jarmark-swiateczny-n103.html", "mobile_url": "https://dev.portal.example/jarmark-swiateczny-n103.html",
                 "is_sport": 0, "is_sponsored": 0, "att": {"videos": [
                  {"id": 1, "alt": "Jarmark z lotu ptaka", "author": "Redakcja", "url": "https://dev.portal.example/video/jarmark.m3u8", "url_img": "https://dev.portal.example/images/jarmark.png", "ratio": 1.78},
                  {"id": 2, "alt": "Relacja w serwisie wideo", "author": "Redakcja", "url": "https://www.youtube.com/watch?v=aBcDeFgHiJk", "url_img": "https://dev.portal.example/images/jarmark.png", "ratio": 1.78},
                  {"id": 3, "alt": "Transmisja na żywo", "author": "Redakcja", "url": "https://www.facebook.com/watch/?v=1234567890", "url_img": "https://dev.portal.example/images/jarmark.png", "ratio": 1.78}]}}
                """));
        try {
            Activity article = AppHost.launch(new Intent(AppHost.app(), ArticleSingleActivity.class).putExtra("articleId", 103));
            assertTrue(AppHost.until(10, () -> AppHost.texts(article).contains("Jarmark z lotu ptaka")));

            ArticleTest.click(article, "Jarmark z lotu ptaka");
            Intent open = AppHost.settle(5);
            assertEquals(VideoActivity.class.getName(), open.getComponent().getClassName());
            VideoActivity video = (VideoActivity) AppHost.launch(open);
            assertEquals(Uri.parse("https://dev.portal.example/video/jarmark.m3u8"), video.player.getCurrentMediaItem().playbackProperties.uri);

            // With apps for them installed, a YouTube link goes to the player by the video's id and a
            // Facebook link to the app that shows it.
            ArticleTest.installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=aBcDeFgHiJk")));
            ArticleTest.click(article, "Relacja w serwisie wideo");
            assertEquals("aBcDeFgHiJk", ArticleTest.started().getData().getQueryParameter("v"));
            ArticleTest.installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/watch/?v=1234567890")));
            ArticleTest.click(article, "Transmisja na żywo");
            assertEquals(Uri.parse("https://www.facebook.com/watch/?v=1234567890"), ArticleTest.started().getData());
        } finally {
            server.stop();
        }
    }
}
