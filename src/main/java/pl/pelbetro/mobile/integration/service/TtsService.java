/*
 * Reads an article aloud with the platform TextToSpeech engine in Polish, queueing each sentence
 * as its own utterance and showing a foreground media notification with previous, play/pause, next
 * and close controls. Commands arrive as intents in onStartCommand, sent by notification buttons,
 * by sendPauseIntent from the headset receiver, from focus loss and from the end of the article;
 * each handled command is re-sent as a local broadcast. Bound clients reach the instance through
 * LocalBinder, and other components read the static currentArticle, speakingActive and
 * activeClients. An action_speak intent has to come first, because later commands and notification
 * updates dereference the current article; if the engine has not finished starting, the article
 * waits in InitListener until onInit speaks it.
 */
package pl.pelbetro.mobile.integration.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.tracking.EventTracker;
import app.imageloader.ImageCacheManager;
import app.assist.SpeechController;
import app.util2.ToastHelper;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.ArticleSingleActivity;
import pl.pelbetro.mobile.activity.SplashscreenActivity;
import pl.pelbetro.mobile.activity.TtsServiceTrampolineActivity;
import pl.pelbetro.mobile.model.TtsArticle;

public class TtsService extends Service implements SpeechController, AudioManager.OnAudioFocusChangeListener {

    /**
     * Static tags of registered clients; the open-article command checks only its size. An
     * ArrayList keeps duplicates, and remove drops one occurrence, so each addClient needs its own
     * removeClient.
     */
    public static final ArrayList<String> activeClients = new ArrayList<>();

    /**
     * Static so that other components can read it without binding; onCreate resets it, and
     * action_speak or speakArticle replaces it.
     */
    @Nullable
    public static TtsArticle currentArticle = null;

    /**
     * Cover scaled by loadCoverImage, shown in the notification only on the next
     * updateNotification call; releaseTts clears it.
     */
    @Nullable
    public Bitmap coverImage = null;

    /**
     * Set only by InitListener once the engine has started and Polish is available; until then
     * action_speak parks the article in initListener.
     */
    public boolean ready = false;

    @Nullable
    public UtteranceListener progressListener = null;

    @Nullable
    public InitListener initListener = null;

    @Nullable
    public TextToSpeech tts = null;

    @Nullable
    public NotificationCompat.Builder notificationBuilder = null;

    /**
     * Static flag for a live speaking session: set in onCreate and action_speak, cleared by
     * stopSpeaking, releaseTts and failed init. The cover image callback checks it, as does focus
     * loss.
     */
    public static boolean speakingActive = false;

    /**
     * Built only on Android O and later; updateNotification swaps whichever of these two matches
     * the playing state into the builder's action list.
     */
    public NotificationCompat.Action resumeAction;
    public NotificationCompat.Action pauseAction;

    @Nullable
    public AudioManager audioManager = null;

    /**
     * Returned by onBind so that in-process clients can call the service's methods directly.
     */
    public final IBinder binder = new LocalBinder();

    @Nullable
    public HeadsetReceiver headsetReceiver = null;

    @Nullable
    private MediaSessionCompat mediaSession = null;

    @Nullable
    private AudioFocusRequest audioFocusRequest = null;

    /**
     * In-process binder whose only job is handing bound clients this service instance.
     */
    public class LocalBinder extends Binder {
        public TtsService getService() {
            return TtsService.this;
        }
    }

    /**
     * Receives the engine start result, and holds the article that arrived by action_speak before
     * the engine was ready.
     */
    public class InitListener implements TextToSpeech.OnInitListener {

        @Nullable
        public TtsArticle pendingArticle = null;

        public InitListener() {
        }

        @Nullable
        public TtsArticle getPendingArticle() {
            return pendingArticle;
        }

        public void setPendingArticle(@NonNull TtsArticle articleToSet) {
            pendingArticle = articleToSet;
        }

        /**
         * Both a failed start and a missing Polish voice end at the toast below; only the success
         * path with Polish available returns early.
         */
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {

                Locale plLoc = Locale.forLanguageTag("pl");
                boolean available = false;
                // An exception from the availability check counts as Polish not being available.
                try {
                    if (tts.isLanguageAvailable(plLoc) >= TextToSpeech.LANG_AVAILABLE) {
                        available = true;
                    }
                } catch (Exception ex) {
                }

                // Any result from LANG_AVAILABLE upward counts, so a variant that only matches by
                // language is accepted.
                if (available) {

                    tts.setLanguage(plLoc);

                    ready = true;

                    if (pendingArticle != null) {
                        // Speaks the article that onStartCommand parked here while ready was still
                        // false.
                        speakOut(pendingArticle);
                    }
                    return;
                } else {
                    // Releases the engine and stops the service, passing the parked article's id,
                    // or -1 when none is waiting; control then falls through to the toast below.
                    onTextToSpeechNotAvailable(pendingArticle == null
                                                       ? -1
                                                       : pendingArticle.getArticleId());
                }
            }

            ToastHelper
                    .INSTANCE
                    .showShortResource(TtsService.this, R.string.fragment_article_tts_service_unavailable);
            stopForeground(true);
            stopSelf();
            speakingActive = false;
        }
    }

    /**
     * Tracks engine progress by utterance id; pause, resume and paragraph skips all read the last
     * started id, and progress percent reads the last finished one.
     */
    public class UtteranceListener extends UtteranceProgressListener {
        @Nullable
        public String startedUtterance = null;

        @Nullable
        public String finishedUtteranceId = null;

        /**
         * Holds paragraph text; nothing in this class fills or reads it.
         */
        public SparseArray<String> paragraphTexts = new SparseArray<>();

        public UtteranceListener() {
        }

        @Nullable
        public String getCurrentUtterance() {
            return startedUtterance;
        }

        /**
         * Turns the last finished id into a percent via the article, e.g. finished "2__3" gives
         * getProgressPercent(2, 3). Returns -1 when nothing has finished yet, when the id does not
         * parse, or when there is no current article.
         */
        public int currentProgress() {
            try {
                Pair<Integer, Integer> pair = parseUtteranceId(finishedUtteranceId);
                if (pair != null) {
                    return getCurrentArticle().getProgressPercent(pair.first, pair.second);
                }
            } catch (Exception ignored) {
            }
            return -1;
        }

        /**
         * Called by speakArticle before new sentences are queued, so progress never reads an id
         * from the previous queue.
         */
        public void clearUtterance() {
            startedUtterance = null;
            finishedUtteranceId = null;
        }

        @Override
        public void onStart(String utteranceId) {
            // This id is the position that resumeSpeaking and the paragraph skips restart from, so
            // a resumed sentence replays from its start.
            startedUtterance = utteranceId;
        }

        /**
         * Engine callbacks are not guaranteed to run on the main thread, which is why
         * updateNotification is synchronized.
         */
        @Override
        public void onDone(String utteranceId) {
            finishedUtteranceId = utteranceId;
            int progress = currentProgress();

            // At 100 percent the pause goes through sendPauseIntent rather than pauseSpeaking, so
            // onStartCommand also broadcasts the pause to clients.
            if(progress >= 100) {
                clearUtterance();
                sendPauseIntent();
            }
            else {
                updateNotification(progress, isSpeaking() >= 0);
            }
        }

        @Override
        public void onError(String utteranceId) {
        }
    }

    /**
     * Pauses speech when a wired headset is unplugged or the audio output is about to become
     * noisy, always by way of sendPauseIntent.
     */
    public class HeadsetReceiver extends BroadcastReceiver {

        public HeadsetReceiver(boolean headsetState) {
            // Seeded from AudioManager at registration so the first plug broadcast can be compared
            // with the real starting state.
            this.headsetState = headsetState ? 1 : 0;
        }

        public int headsetState;


        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // The plug broadcast is sticky and is delivered on registration; the state extra
                // defaults to -1 when missing, and that value is stored as is.
                int state = intent.getIntExtra("state", -1);
                // Pauses only on a transition to unplugged: a state of 0 when no headset was on,
                // for example the sticky delivery right after registration, does nothing.
                if (state == 0 && headsetState != 0) {
                    sendPauseIntent();
                }

                headsetState = state;
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                sendPauseIntent();
            }
        }
    }

    public static void addClient(@NonNull String clientTag) {
        activeClients.add(clientTag);
    }

    public static void removeClient(@NonNull String clientTag) {
        activeClients.remove(clientTag);
    }

    public static TtsArticle getCurrentArticle() {
        return currentArticle;
    }

    /**
     * Routes the pause through onStartCommand instead of calling pauseSpeaking, so the pause is
     * also broadcast locally; the intent carries no report extra, so nothing is tracked.
     */
    public final void sendPauseIntent() {
        Intent intent = new Intent(this, TtsService.class);
        intent.setAction("action_pause_speaking");
        startService(intent);
    }

    /**
     * Rebuilds the whole notification and posts it through startForeground with the fixed id 1340,
     * so each call replaces the same notification and keeps the service in the foreground. Needs
     * notificationBuilder from onCreate and a non-null current article. Synchronized because
     * engine callbacks and intent handling both call it.
     */
    public final synchronized void updateNotification(int progress, boolean isSpeaking) {

        String notificationTitle = getString(R.string.speak_notification_title);

        notificationBuilder.setTicker(notificationTitle);


        notificationBuilder
                .setContentTitle(notificationTitle)
                .setContentText(getCurrentArticle().getTitle());

        // On O and later the builder's actions from onCreate are prev(0), resume(1), pause(2),
        // next(3) and close(4). Removing both toggles and inserting one at index 1 leaves prev,
        // toggle, next and close, which matches the compact view indices 1 and 3 set in onCreate.
        if(supportsChannels()) {
            notificationBuilder
                    .mActions
                    .remove(pauseAction);

            notificationBuilder
                    .mActions
                    .remove(resumeAction);

            notificationBuilder
                    .mActions
                    .add(1, isSpeaking ? pauseAction: resumeAction);

            boolean coverImageAvailable = coverImage != null && !coverImage.isRecycled();

            // A recycled bitmap is skipped because it cannot be drawn; the previous large icon
            // stays on the builder in that case.
            if (coverImageAvailable) {
                notificationBuilder.setLargeIcon(coverImage);
            }

        } else {
            // Before O there is no MediaStyle setup, so the layouts are custom RemoteViews with
            // their own click intents, rebuilt on every call to reflect the speaking state.
            RemoteViews remoteViewsBig = createExpandedView(isSpeaking);
            RemoteViews remoteViewsSmall = createCompactView(isSpeaking);

            notificationBuilder.setCustomBigContentView(remoteViewsBig);
            notificationBuilder.setCustomContentView(remoteViewsSmall);
            notificationBuilder.setCustomHeadsUpContentView(remoteViewsSmall);
            notificationBuilder.setContent(remoteViewsSmall);
        }

        Notification notification = notificationBuilder.build();

        // API 29 and later take the three-argument overload, whose last argument is the foreground
        // service type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1340, notification, 2);
        } else {
            startForeground(1340, notification);
        }
    }

    /**
     * Runs from the delayed handler in stopSpeaking.
     */
    private void stopSelfAndForeground() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * Builds the large pre-O notification layout: title, optional cover with its overlay icon, and
     * stop, play/pause, previous and next buttons, each firing an intent back into onStartCommand.
     */
    public final RemoteViews createExpandedView(boolean isSpeaking) {

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.speech_notification_layout);
        remoteViews.setTextViewText(R.id.speech_bottom_title, getCurrentArticle().getTitle());

        boolean coverImageAvailable = coverImage != null && !coverImage.isRecycled();
        if (coverImageAvailable) {
            remoteViews.setImageViewBitmap(R.id.speech_bottom_image, coverImage);
        }

        remoteViews.setViewVisibility(R.id.speech_bottom_icon_on_image, coverImageAvailable ? View.VISIBLE : View.GONE);
        // Every service PendingIntent here uses request code 0. They stay distinct because their
        // actions differ, and extras are not part of matching, so FLAG_UPDATE_CURRENT refreshes
        // the report extra on reuse.
        remoteViews.setOnClickPendingIntent(R.id.speech_notification_stop, createActionIntent("action_stop_speaking", EventTracker.SpeechEvent.STOPPED));

        // The play/pause button shows the opposite of the current state: pause while speaking,
        // play otherwise, each with its own action and report event.
        if (isSpeaking) {
            Intent intent = new Intent(this, TtsService.class);
            intent.setAction("action_pause_speaking");
            intent.putExtra("extra_report_action_from_notification", EventTracker.SpeechEvent.PAUSED.toString());
            remoteViews.setImageViewResource(R.id.speech_notification_play_pause, R.drawable.ic_speak_pause);
            remoteViews.setOnClickPendingIntent(
                    R.id.speech_notification_play_pause,
                    PendingIntent.getService(
                            this,
                            0,
                            intent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE
                    )
            );
        } else {

            Intent intent = new Intent(this, TtsService.class);
            intent.setAction("action_resume_speaking");
            intent.putExtra("extra_report_action_from_notification", EventTracker.SpeechEvent.RESUMED.toString());

            remoteViews.setImageViewResource(R.id.speech_notification_play_pause, R.drawable.ic_speak_play);
            remoteViews.setOnClickPendingIntent(
                    R.id.speech_notification_play_pause,
                    PendingIntent.getService(
                            this,
                            0,
                            intent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE
                    )
            );
        }

        Intent prevIntent = new Intent(this, TtsService.class);
        prevIntent.setAction("action_prev_paragraph");
        prevIntent.putExtra("extra_report_action_from_notification", EventTracker.SpeechEvent.PREV_PARAGRAPH.toString());
        remoteViews.setOnClickPendingIntent(
                R.id.speech_notification_prev_paragraph,
                PendingIntent.getService(this, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        Intent nextIntent = new Intent(this, TtsService.class);
        nextIntent.setAction("action_next_paragraph");
        nextIntent.putExtra("extra_report_action_from_notification", EventTracker.SpeechEvent.NEXT_PARAGRAPH.toString());
        remoteViews.setOnClickPendingIntent(
                R.id.speech_notification_next_paragraph,
                PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
        );

        return remoteViews;
    }

    /**
     * Compact pre-O layout with only the title, the cover and the stop button; it also serves as
     * the heads-up and legacy content view.
     */
    public final RemoteViews createCompactView(boolean isSpeaking) {

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.speech_notification_small_layout);
        remoteViews.setTextViewText(R.id.speech_bottom_title, getCurrentArticle().getTitle());

        boolean coverImageAvailable = coverImage != null && !coverImage.isRecycled();
        if (coverImageAvailable) {
            remoteViews.setImageViewBitmap(R.id.speech_bottom_image, coverImage);
        }

        remoteViews.setViewVisibility(R.id.speech_bottom_icon_on_image, coverImageAvailable ? View.VISIBLE : View.GONE);

        remoteViews.setOnClickPendingIntent(R.id.speech_notification_stop, createActionIntent("action_stop_speaking", EventTracker.SpeechEvent.STOPPED));

        return remoteViews;
    }

    /**
     * Makes a service PendingIntent for the given action; a null event leaves out the report
     * extra, so onStartCommand tracks nothing for it.
     */
    public final PendingIntent createActionIntent(String action, EventTracker.SpeechEvent event) {

        Intent intent = new Intent(this, TtsService.class);
        intent.setAction(action);

        if (event != null) {
            intent.putExtra("extra_report_action_from_notification", event.toString());
        }

        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Fetches the cover asynchronously and keeps a copy scaled so that its shorter side equals the
     * notification image size. A null URL or a load error leaves coverImage null.
     */
    public final void loadCoverImage(@NonNull TtsArticle article) {
        if (article.getImageUrl() != null) {
            ImageLoader imageLoader = ImageCacheManager.getInstance(this).getMemoryLoader();
            imageLoader.get(article.getImageUrl(),
                    new ImageLoader.ImageListener() {
                        public boolean coverLoaded = false;

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //do nothing
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                            // The Volley image loader may call back at once with a null bitmap and
                            // again after the download, hence the null check. coverLoaded stops a
                            // second scaling, and speakingActive drops results that arrive after
                            // speech was stopped.
                            if (response.getBitmap() != null && !coverLoaded && speakingActive) {

                                final Bitmap originalBitmap = response.getBitmap();
                                final int originalWidth = originalBitmap.getWidth();
                                final int originalHeight = originalBitmap.getHeight();
                                final int targetSize = getResources().getDimensionPixelSize(R.dimen.speech_notification_image_size);
                                final int requiredWidth;
                                final int requiredHeight;

                                // Landscape: e.g. 400x200 with target 100 gives divisor 2.0 and a
                                // 200x100 result. Portrait or square: 150x300 gives divisor 1.5
                                // and a 100x200 result.
                                if (originalWidth > originalHeight) {
                                    requiredHeight = targetSize;
                                    float divisor = (float) originalHeight / targetSize;
                                    requiredWidth = (int) (originalWidth / divisor);
                                } else {
                                    float divisor = (float) originalWidth / targetSize;
                                    requiredWidth = targetSize;
                                    requiredHeight = (int) (originalHeight / divisor);
                                }

                                coverImage = Bitmap.createScaledBitmap(originalBitmap, requiredWidth, requiredHeight, false);
                                coverLoaded = true;
                            }
                        }
                    });
        }
    }

    /**
     * Starts from the first sentence, since a null start id skips no sentences.
     */
    @Override
    public void speakOut(@NonNull TtsArticle article) {
        speakArticle(article, null);
    }

    @Override
    public final void pauseSpeaking() {
        // The engine is stopped only while it is speaking. The progress listener keeps its last
        // started id, so a later resume restarts at that sentence.
        if (isSpeaking() >= 0) {
            tts.stop();
        }

        abandonAudioFocus();

        updateNotification(progressListener.currentProgress(), false);
    }

    /**
     * Re-queues the article from the last started utterance, or from the beginning when none was
     * recorded, then shows the pause button.
     */
    @Override
    public final void resumeSpeaking() {
        speakArticle(getCurrentArticle(), progressListener.getCurrentUtterance());

        updateNotification(progressListener.currentProgress(), true);
    }

    public void stopSpeaking() {

        // The 500 ms delay applies only when speech had to be stopped; otherwise teardown is
        // posted with no delay. speakingActive clears at once, before the service stops.
        int stopDelay = 0;

        if (isSpeaking() >= 0) {
            tts.stop();
            stopDelay = 500;
        }

        new Handler().postDelayed(this::stopSelfAndForeground, stopDelay);

        speakingActive = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every focus-loss value is negative, so permanent, transient and duck losses all pause,
        // but only while this session is actually speaking.
        if (focusChange < 0) {
            if (speakingActive && isSpeaking() >= 0) {
                sendPauseIntent();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Statics outlive a service instance, so they are reset here first. Creating the engine starts
     * its asynchronous start, which ends in InitListener.onInit; the notification builder and, on
     * O and later, its channel and media actions are prepared before any action_speak arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        currentArticle = null;
        speakingActive = true;
        activeClients.clear();

        initListener = new InitListener();
        tts = new TextToSpeech(getApplicationContext(), initListener);

        progressListener = new UtteranceListener();
        tts.setOnUtteranceProgressListener(progressListener);


        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Warns when music volume is at most half of the maximum, e.g. volume 7 of 15 gives
            // (7*100)/15 = 46, so a toast shows the level text followed by " 46%". A maximum of 0
            // would make the division non-finite.
            double volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            double maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            int percentVolume = (int) ((volume * 100) / maxVolume);

            if (percentVolume <= 50) {
                String levelText = getString(R.string.speak_volume_level);
                ToastHelper.INSTANCE.showLong(this, levelText + " " + percentVolume + "%");
            }
        }

        // The channel must exist before a notification can be posted on O and later; the builder
        // below refers to it by the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            PelbetroApplication pelbetroApplication = (PelbetroApplication) getApplication();

            pelbetroApplication
                    .getNotificationChannelManager()
                    .createNotificationChannel(
                            "speaking_channel",
                            R.string.notification_channel_speak_title,
                            R.string.notification_channel_speak_desc,
                            NotificationManager.IMPORTANCE_HIGH,
                            false,
                            false
                    );
        }

        notificationBuilder = new NotificationCompat
                .Builder(this, "speaking_channel")
                .setSmallIcon(R.drawable.ic_statusbar_speaking)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_MAX);


        // Tapping the notification body opens the trampoline activity, with ARTICLE_OPENED as the
        // report label.
        Intent readMoreIntent = new Intent(this, TtsServiceTrampolineActivity.class);
        readMoreIntent.putExtra("extra_report_action_from_notification", EventTracker.SpeechEvent.ARTICLE_OPENED.toString());

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                readMoreIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );

        notificationBuilder.setContentIntent(pendingIntent);

        if(supportsChannels()) {
            resumeAction = new NotificationCompat
                    .Action(
                            R.drawable.ic_speak_action_play,
                            getString(R.string.speak_action_resume_desc),
                            createActionIntent("action_resume_speaking", EventTracker.SpeechEvent.RESUMED)
                    );

            pauseAction = new NotificationCompat
                    .Action(
                            R.drawable.ic_speak_action_pause,
                            getString(R.string.speak_action_pause_desc),
                            createActionIntent("action_pause_speaking", EventTracker.SpeechEvent.PAUSED)
                    );

            // Compact view shows indices 1 and 3, which after updateNotification's swap are the
            // play/pause toggle and close.
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowCancelButton(false)
                    .setShowActionsInCompactView(1, 3);

            // The session token lets the system present the notification as media; onDestroy
            // releases it.
            mediaSession = new MediaSessionCompat(this, "session");
            mediaStyle.setMediaSession(mediaSession.getSessionToken());

            PendingIntent prevPendingIntent = createActionIntent("action_prev_paragraph", EventTracker.SpeechEvent.PREV_PARAGRAPH);
            PendingIntent nextPendingIntent = createActionIntent("action_next_paragraph", EventTracker.SpeechEvent.NEXT_PARAGRAPH);
            PendingIntent killPendingIntent = createActionIntent("action_stop_speaking", EventTracker.SpeechEvent.STOPPED);

            // Both toggles are added here so the list has five entries; the first
            // updateNotification then removes both and inserts the right one at index 1.
            notificationBuilder
                    .setStyle(mediaStyle)
                    .addAction(R.drawable.ic_speak_action_previous, getString(R.string.speak_action_prev_desc), prevPendingIntent)
                    .addAction(resumeAction)
                    .addAction(pauseAction)
                    .addAction(R.drawable.ic_speak_action_next, getString(R.string.speak_action_next_desc), nextPendingIntent)
                    .addAction(R.drawable.ic_speak_action_close, getString(R.string.speak_action_close_desc), killPendingIntent);
        }
    }

    @Override
    public void onDestroy() {

        // Releases the engine, notification, cover, receiver and audio focus before the media
        // session, which only exists on O and later.
        releaseTts();

        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        super.onDestroy();
    }

    /**
     * Shared teardown for onDestroy and a missing Polish voice: clears static session state, shuts
     * down the engine so isSpeaking returns -1, removes the foreground notification, and releases
     * the cover, headset receiver and audio focus.
     */
    public final void releaseTts() {
        speakingActive = false;
        activeClients.clear();

        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        stopForeground(true);

        clearCoverImage();

        unregisterHeadsetReceiver();

        abandonAudioFocus();
    }

    /**
     * On O and later focus is given up with the stored request object, and only when one was
     * stored; earlier versions give it up by listener.
     */
    private void abandonAudioFocus() {
        if (audioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
                audioFocusRequest = null;
            }
        } else {
            audioManager.abandonAudioFocus(this);
        }
    }

    public final void clearCoverImage() {
        coverImage = null;
    }

    /**
     * Unregistering first means repeated calls leave a single receiver; the receiver starts from
     * the current wired headset state.
     */
    public final void registerHeadsetReceiver() {

        unregisterHeadsetReceiver();

        headsetReceiver = new HeadsetReceiver(audioManager != null && audioManager.isWiredHeadsetOn());

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        registerReceiver(headsetReceiver, filter);
    }

    public final void unregisterHeadsetReceiver() {
        if (headsetReceiver != null) {
            // unregisterReceiver throws when the receiver is not registered; that case is ignored
            // and the field is cleared anyway.
            try {
                unregisterReceiver(headsetReceiver);
            } catch (Exception ex) {
            }
            headsetReceiver = null;
        }
    }

    /**
     * True from Android O, where channels exist; the same check picks MediaStyle actions over
     * custom RemoteViews in the notification.
     */
    public final boolean supportsChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @Override
    public int isSpeaking() {
        // Returns the current article id only while a ready engine is speaking; callers treat any
        // value of 0 or more as speaking and -1 as idle.
        if (tts != null && ready && tts.isSpeaking() && currentArticle != null) {
            return currentArticle.getArticleId();
        }
        return -1;
    }

    @Override
    public boolean isTextToSpeechAvailable() {
        return PelbetroApplication.isTtsAvailable();
    }

    @Nullable
    public TtsArticle resolveArticle() {

        TtsArticle ttsArticle = getCurrentArticle();

        if (ttsArticle == null && initListener != null) {
            ttsArticle = initListener.getPendingArticle();
        }

        return ttsArticle;
    }

    public final void requestAudioFocus() {

        if (audioManager == null) {
            return;
        }

        // On O and later the request is stored so abandonAudioFocus can release the same object;
        // delayed gain is accepted. Earlier versions request focus on the music stream with this
        // service as listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioAttributes playbackAttributes = new AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();


            audioFocusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();

            audioManager.requestAudioFocus(audioFocusRequest);

        } else {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Replaces the engine queue with the article's sentences from the given position on, using ids
     * such as "2__3" for paragraph 2, sentence 3. A null or unparsable start id begins at "0__0",
     * and a null article only stops speech and clears progress.
     */
    public final void speakArticle(@Nullable TtsArticle article, @Nullable String startUtteranceId) {

        if (tts.isSpeaking()) {
            tts.stop();
        }

        currentArticle = article;
        // Progress is cleared before queueing so that onDone never reads an id from the previous
        // queue.
        progressListener.clearUtterance();

        int startParagraphIdx = 0;
        int startSentenceIdx = 0;

        if (startUtteranceId != null) {
            try {
                Pair<Integer, Integer> pair = parseUtteranceId(startUtteranceId);
                startParagraphIdx = pair.first;
                startSentenceIdx = pair.second;
            } catch (Exception ignored) {
            }
        }

        // the first sentence flushes the queue, the following ones are appended
        int queueMode = TextToSpeech.QUEUE_FLUSH;
        boolean anySpoken = false;

        if (article != null) {

            for (int i = 0; i < article.getParagraphs().size(); i++) {

                if (i < startParagraphIdx) {
                    continue;
                }

                SparseArray<String> paragraph = article.getParagraphs().get(i);
                for (int j = 0; j < paragraph.size(); j++) {

                    // The sentence offset applies only to the first paragraph spoken: starting at
                    // "2__3" skips paragraphs 0 and 1 and sentences 0 to 2 of paragraph 2, and the
                    // reset below makes paragraph 3 start at sentence 0.
                    if (j < startSentenceIdx) {
                        continue;
                    }

                    String paragraphText = paragraph.get(j);
                    String utteranceId = i + "__" + j;

                    HashMap<String, String> params = new HashMap<>();
                    // The id parameter is what makes the engine report onStart and onDone for this
                    // sentence; parseUtteranceId reads it back later.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

                    int result = tts.speak(paragraphText, queueMode, params);
                    if (!anySpoken) {
                        anySpoken = result == TextToSpeech.SUCCESS;
                    }

                    // After the first speak call every later sentence is appended, so the whole
                    // article plays as one queue.
                    queueMode = TextToSpeech.QUEUE_ADD;
                }

                startSentenceIdx = 0;
            }
        }
    }

    // utterance ids have the form "<paragraph>__<sentence>"
    public final Pair<Integer, Integer> parseUtteranceId(@Nullable String utteranceId) {
        // Null input, a missing separator or non-numeric parts all end in null instead of an
        // exception, e.g. "3__1" gives (3, 1).
        try {
            String[] ids = utteranceId.split("__");
            return new Pair<>(Integer.parseInt(ids[0]), Integer.parseInt(ids[1]));
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Jumps to the start of the next paragraph, e.g. from "1__4" in a five-paragraph article it
     * speaks from "2__0". On the last paragraph it shows a toast and shows play instead. The
     * notification progress is computed for the position before the jump.
     */
    public void skipToNextParagraph() {

        if (isSpeaking() >= 0) {
            tts.stop();
        }

        try {
            int nextParagraphId = 0;

            Pair<Integer, Integer> pair = parseUtteranceId(progressListener.getCurrentUtterance());
            int pInd = pair.first;
            int sInd = pair.second;
            nextParagraphId = pair.first;

            int progress = currentArticle.getProgressPercent(pInd, sInd);

            if (pInd == currentArticle.getParagraphs().size() - 1) {
                ToastHelper
                        .INSTANCE
                        .showShort(this, getString(R.string.speak_next_paragraph_article_end));
                updateNotification(progress, false);
                return;
            }

            speakArticle(currentArticle, nextParagraphId + 1 + "__" + 0);

            updateNotification(progress, true);
        } catch (Exception ignored) {
            // With no started utterance the parse gives null and the dereference throws;
            // resumeSpeaking then restarts from the last utterance or, when there is none, from
            // the beginning.
            resumeSpeaking();
        }
    }

    /**
     * Rewinds to the start of the current paragraph, or one paragraph back when already at its
     * first sentence: "3__2" goes to "3__0", "3__0" to "2__0", and "0__0" stays at "0__0" because
     * of the clamp.
     */
    public void skipToPreviousParagraph() {

        if (isSpeaking() >= 0) {
            tts.stop();
        }

        try {
            int prevParagraphId = 0;

            Pair<Integer, Integer> pair = parseUtteranceId(progressListener.getCurrentUtterance());
            prevParagraphId = pair.first;

            if (pair.second == 0) {
                prevParagraphId--;
                prevParagraphId = Math.max(0, prevParagraphId);
            }

            speakArticle(currentArticle, prevParagraphId + "__" + 0);

            updateNotification(currentArticle.getProgressPercent(prevParagraphId, 0), true);
        } catch (Exception ignored) {
            resumeSpeaking();
        }

    }

    /**
     * Local broadcast carrying only the action string, which in-app clients use to mirror the
     * service state.
     */
    public final void broadcastAction(String action) {

        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Each branch runs the command and then broadcasts the same action, except that paragraph
     * skips while idle only show a toast. After the branches, any notification report label is
     * tracked when an article is set. START_STICKY asks the system to restart the service after it
     * is killed, with a null intent, which the null check tolerates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            if ("action_speak".equals(intent.getAction()) && intent.hasExtra("extra_text_arr")) {

                // Order matters: the receiver, cover request and audio focus come before
                // updateNotification, which needs currentArticle set above and puts the service in
                // the foreground before speaking starts or is deferred to InitListener.
                speakingActive = true;

                TtsArticle article = intent.getParcelableExtra("extra_text_arr");
                currentArticle = article;

                if (headsetReceiver == null) {
                    registerHeadsetReceiver();
                }

                clearCoverImage();

                loadCoverImage(article);

                requestAudioFocus();

                updateNotification(0, true);

                if (ready) {
                    speakOut(currentArticle);
                } else {
                    if (initListener != null) {
                        initListener.setPendingArticle(currentArticle);
                    }
                }
            } else if ("action_stop_speaking".equals(intent.getAction())) {
                stopSpeaking();

                broadcastAction("action_stop_speaking");
            } else if ("action_pause_speaking".equals(intent.getAction())) {
                pauseSpeaking();

                broadcastAction("action_pause_speaking");
            } else if ("action_resume_speaking".equals(intent.getAction())) {
                resumeSpeaking();
                // Focus is requested again here because pausing gave it up.
                requestAudioFocus();

                broadcastAction("action_resume_speaking");
            } else if ("action_prev_paragraph".equals(intent.getAction())) {
                if (isSpeaking() >= 0) {
                    skipToPreviousParagraph();

                    broadcastAction("action_prev_paragraph");
                } else {
                    ToastHelper
                            .INSTANCE
                            .showShortResource(this, R.string.speak_notification_cant_prev_paragraph);
                }
            } else if ("action_next_paragraph".equals(intent.getAction())) {
                if (isSpeaking() >= 0) {
                    skipToNextParagraph();

                    broadcastAction("action_next_paragraph");
                } else {
                    ToastHelper
                            .INSTANCE
                            .showShortResource(this, R.string.speak_notification_cant_prev_paragraph);
                }

            } else if ("action_resolve_status".equals(intent.getAction())) {
                broadcastAction("action_resolve_status");
            } else if ("action_open_article_trampoline".equals(intent.getAction()) && currentArticle != null) {

                // With clients registered the open request goes to them as a local broadcast;
                // otherwise an activity is started, the article screen directly when the screen is
                // active, or the splash screen in a cleared task otherwise.
                int clientCount = activeClients.size();
                int articleId = currentArticle.getArticleId();

                if (clientCount > 0) {
                    Intent articlePayload = new Intent("action_open_article");
                    articlePayload.putExtra("extra_art_id", articleId);

                    LocalBroadcastManager.getInstance(this).sendBroadcast(articlePayload);
                } else {
                    if (PelbetroApplication.isScreenActive()) {
                        Intent articleIntent = new Intent(this, ArticleSingleActivity.class);
                        articleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        articleIntent.putExtra("articleId", articleId);
                        startActivity(articleIntent);
                    } else {
                        Intent rootIntent = new Intent(this, SplashscreenActivity.class);
                        rootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        rootIntent.putExtra("articleId", articleId);

                        startActivity(rootIntent);
                    }
                }
            }

            // Only intents built with a report label reach tracking; an unknown label maps to null
            // and is ignored, and the application object is cast to EventTracker to record it.
            if (intent.hasExtra("extra_report_action_from_notification") && currentArticle != null) {
                EventTracker.SpeechEvent event = EventTracker.SpeechEvent
                        .Companion
                        .fromLabel(intent.getStringExtra("extra_report_action_from_notification"));

                if (event != null) {
                    ((EventTracker) getApplication())
                            .trackSpeechEvent(currentArticle.getArticleId(), event, EventTracker.SpeechEntryPoint.NOTIFICATION);
                }
            }
        }

        return Service.START_STICKY;
    }

    /**
     * Called from InitListener when Polish is missing; the id argument is not used. After this the
     * engine is null, and InitListener's fall-through toast and stop follow.
     */
    @Override
    public void onTextToSpeechNotAvailable(int id) {
        releaseTts();
        stopSelf();
    }
}
