/*
 * An autocomplete text field that drops its focus when the back key is released before the input
 * method handles it, so backing out of the keyboard also leaves the field unfocused.
 */
package pl.pelbetro.mobile.widgets.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * It fixes back button cancels keyboard but does not remove focus from text view
 */
public class BackpressCloseableAutoCompleteTextView
		extends AppCompatAutoCompleteTextView {

	public BackpressCloseableAutoCompleteTextView(Context context) {
		super(context);
	}

	public BackpressCloseableAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackpressCloseableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the release of back clears focus; the press, and every other key, only goes on to
		// the default handling below, which still runs so the keyboard closes as usual.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			clearFocus(); //remove focus
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
