package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import pl.pelbetro.mobile.activity.ArticleSingleActivity;
import pl.pelbetro.mobile.integration.service.TtsService;
import pl.pelbetro.mobile.model.TtsArticle;
import stub.ApiServer;

/**
 * Reading an article aloud: the article screen's button starts TtsService, which speaks through the
 * engine (SpeechEngine) and is driven by its notification. The test stands for the system: it hands
 * the service the intents the app starts it with, and binds the screen to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechEngine.class)
public class ReadAloudTest {
    static final String TITLE = "Jarmark wybiera najpiękniejszą szopkę";
    static final String LEAD = "Na jarmarku stanęło dwanaście szopek bożonarodzeniowych.";

    private ApiServer server;
    private ServiceController<TtsService> service;
    private boolean created;
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
        service = Robolectric.buildService(TtsService.class);
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(new ComponentName(AppHost.app(), TtsService.class), service.get().binder);
    }

    @After
    public void tearDown() {
        if (created) service.destroy();
        server.stop();
    }

    @Test
    public void playReadsTheArticleParagraphByParagraph() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("pl"));
        ArticleSingleActivity screen = openArticle(110).get();
        screen.articleFragment.speechButton.performClick();
        Intent start = deliver();
        TtsArticle article = start.getParcelableExtra("extra_text_arr");
        assertEquals(110, article.getArticleId());
        assertEquals(TITLE, article.getParagraphs().get(0).get(0));
        assertEquals(LEAD, article.getParagraphs().get(1).get(0));

        SpeechEngine engine = Shadow.extract(service.get().tts);
        assertEquals(TITLE, engine.speaking());
        assertEquals(110, service.get().isSpeaking());

        notificationAction(R.string.speak_action_next_desc).send();
        deliver();
        assertEquals(LEAD, engine.speaking());

        screen.articleFragment.speechButton.performClick();
        deliver();
        assertNull(engine.speaking());
        assertEquals(-1, service.get().isSpeaking());

        screen.articleFragment.speechButton.performClick();
        deliver();
        assertEquals(LEAD, engine.speaking());

        notificationAction(R.string.speak_action_close_desc).send();
        deliver();
        assertTrue(AppHost.until(3, () -> shadowOf(service.get()).isStoppedBySelf()));
        assertNull(engine.speaking());
        assertFalse(TtsService.speakingActive);
    }

    @Test
    public void readMoreOpensTheArticleBeingRead() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("pl"));
        ActivityController<ArticleSingleActivity> screen = openArticle(110);
        screen.get().articleFragment.speechButton.performClick();
        deliver();
        // the reader leaves the app while it reads on
        screen.pause().stop();

        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        AppHost.launch(AppHost.settle(5));
        deliver();
        Intent next = AppHost.settle(5);
        for (int screens = 0; next != null && !next.getComponent().getClassName().equals(ArticleSingleActivity.class.getName()) && screens < 3; screens++) {
            AppHost.launch(next);
            next = AppHost.settle(20);
        }
        assertEquals(ArticleSingleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(110, next.getIntExtra("articleId", -1));
    }

    @Test
    public void speechRulesOfTheService() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("pl"));
        ArticleSingleActivity screen = openArticle(110).get();
        screen.articleFragment.speechButton.performClick();
        deliver();
        SpeechEngine engine = Shadow.extract(service.get().tts);

        // unplugging a headset pauses; a second unplug with none plugged in does not pause again
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        deliver();
        assertNull(engine.speaking());
        notificationAction(R.string.speak_action_resume_desc).send();
        deliver();
        assertEquals(TITLE, engine.speaking());
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        deliver();
        assertEquals(TITLE, engine.speaking());

        // a pause goes back to the start of the sentence that was cut; the article's end pauses and
        // a resume then starts again from the title
        engine.finishUtterance();
        AppHost.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        deliver();
        notificationAction(R.string.speak_action_resume_desc).send();
        deliver();
        assertEquals(LEAD, engine.speaking());
        while (engine.speaking() != null) engine.finishUtterance();
        deliver();
        assertEquals(-1, service.get().isSpeaking());
        notificationAction(R.string.speak_action_resume_desc).send();
        deliver();
        assertEquals(TITLE, engine.speaking());
    }

    @Test
    public void withoutAPolishVoiceTheSpeechSettingsAreOffered() throws Exception {
        ArticleSingleActivity screen = openArticle(110).get();
        screen.articleFragment.speechButton.performClick();
        assertNull(deliver());
        assertTrue(AppHost.texts(screen).contains(screen.getString(R.string.speak_settings_dialog_title)));
    }

    /** Opens the article screen as the app does (PelbetroActivity.openNewArticle) and waits for the article. */
    private ActivityController<ArticleSingleActivity> openArticle(int id) throws Exception {
        Intent intent = new Intent(AppHost.app(), ArticleSingleActivity.class).putExtra("articleId", id);
        ActivityController<ArticleSingleActivity> screen = Robolectric.buildActivity(ArticleSingleActivity.class, intent).setup();
        assertTrue(AppHost.until(10, () -> screen.get().articleFragment != null && screen.get().articleFragment.article != null));
        return screen;
    }

    /** Runs the app, handing the service each intent the app started it with, as the system does;
     *  returns the last one. */
    private Intent deliver() {
        Intent last = null;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(AppHost.app()).getNextStartedService()) != null; ) {
            if (intent.getAction() == null) continue; // the screen's bind
            if (!created) service.create();
            created = true;
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            last = intent;
        }
        return last;
    }

    private android.app.PendingIntent notificationAction(int title) {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        for (int i = 0; i < NotificationCompat.getActionCount(notification); i++) {
            NotificationCompat.Action action = NotificationCompat.getAction(notification, i);
            if (AppHost.app().getString(title).equals(String.valueOf(action.getTitle()))) return action.getActionIntent();
        }
        throw new AssertionError("no action " + AppHost.app().getString(title));
    }
}
