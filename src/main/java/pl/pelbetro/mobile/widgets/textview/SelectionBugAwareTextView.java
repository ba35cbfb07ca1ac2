/*
 * A text view that guards touch and selection handling. On a touch-down while a range is selected,
 * it re-sets its own text to drop that selection. Exceptions from the default touch dispatch are
 * caught and reported as an unhandled event. A selection change with a -1 end is redirected to the
 * start of the text instead of reaching the default handling.
 */
package pl.pelbetro.mobile.widgets.textview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class SelectionBugAwareTextView extends TextView {

	public SelectionBugAwareTextView(final Context context) {
		super(context);
	}

	public SelectionBugAwareTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectionBugAwareTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override public boolean dispatchTouchEvent(final MotionEvent event) {
		try {
			if (getSelectionStart() != getSelectionEnd() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				final CharSequence text = getText();
				// Setting null and then the same text rebuilds the content, which discards the
				// active selection before the touch is processed.
				setText(null);
				setText(text);
			}
		} catch (Exception e) {
			// ignored
		}

		try {
			return super.dispatchTouchEvent(event);
		} catch (Exception e) {
			// swallow failures of the default touch handling
			return false;
		}
	}

	// an invalid selection range resets the selection to the start of the text
	@Override
	public void onSelectionChanged(int selStart, int selEnd) {
		if (selStart == -1 || selEnd == -1) {
			final CharSequence text = getText();
			if (text instanceof Spannable) {
				// Moving the selection to 0,0 triggers another change with valid ends, which then
				// reaches the default handling.
				Selection.setSelection((Spannable) text, 0, 0);
			}
		} else {
			super.onSelectionChanged(selStart, selEnd);
		}
	}
}
