/*
 * Declares voice input that checks availability and starts listening for a given EditText.
 */
package app.assist;

import android.widget.EditText;

public interface VoiceInputController
{
    boolean isVoiceServiceAvailable();
    boolean startListeningFor(EditText editText, String hint, boolean autoExecute);
}
