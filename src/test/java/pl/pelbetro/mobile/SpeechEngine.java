package pl.pelbetro.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;

/**
 * Robolectric's shadow TextToSpeech as an engine that speaks in time, which Robolectric leaves to
 * the test: it calls the init listener back once created (as an engine service that connects), and
 * speaks its queue one utterance at a time: the first starts at once, the next when the test calls
 * {@link #finishUtterance()}; isSpeaking answers from that queue, and stop or shutdown empty it.
 * Which languages it has is set with ShadowTextToSpeech.addLanguageAvailability.
 */
@Implements(TextToSpeech.class)
public class SpeechEngine extends ShadowTextToSpeech {
    @RealObject
    private TextToSpeech tts;
    /** The utterances queued, each as its id and text; the first is being spoken. */
    private final ArrayDeque<String[]> queue = new ArrayDeque<>();

    @Implementation
    @Override
    protected int initTts() {
        new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        if (queueMode == TextToSpeech.QUEUE_FLUSH) queue.clear();
        int result = super.speak(text, queueMode, params, utteranceId);
        queue.add(new String[] {utteranceId, text.toString()});
        if (queue.size() == 1) listener().onStart(utteranceId);
        return result;
    }

    @Implementation
    protected boolean isSpeaking() {
        return !queue.isEmpty();
    }

    @Implementation
    @Override
    protected int stop() {
        queue.clear();
        return super.stop();
    }

    @Implementation
    @Override
    protected void shutdown() {
        queue.clear();
        super.shutdown();
    }

    /** Robolectric's shadow would start and finish every utterance at once through this listener. */
    @Override
    public UtteranceProgressListener getUtteranceProgressListener() {
        return null;
    }

    /** The text being spoken, or null. */
    public String speaking() {
        return queue.isEmpty() ? null : queue.peek()[1];
    }

    /** The utterance being spoken ends; the next one in the queue starts. */
    public void finishUtterance() {
        listener().onDone(queue.poll()[0]);
        if (!queue.isEmpty()) listener().onStart(queue.peek()[0]);
    }

    private UtteranceProgressListener listener() {
        return ReflectionHelpers.getField(tts, "mUtteranceProgressListener");
    }
}
