/*
 * Declares text-to-speech control: availability, speaking a TtsArticle, pausing, resuming, an int
 * speaking state and a callback for when speech is unavailable.
 */
package app.assist;

import pl.pelbetro.mobile.model.TtsArticle;

public interface SpeechController
{
    boolean isTextToSpeechAvailable();
    void    speakOut(TtsArticle article);
    int    isSpeaking();
    void    onTextToSpeechNotAvailable(int status);
    void pauseSpeaking();
    void resumeSpeaking();
}
