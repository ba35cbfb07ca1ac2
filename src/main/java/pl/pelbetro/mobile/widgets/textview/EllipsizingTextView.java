package pl.pelbetro.mobile.widgets.textview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Title view that shortens its own text to the last whole word that fits maxLines and ends it with
 * an ellipsis, so the shown text itself carries the ellipsis. As a HighlightEmptyStringTextView it
 * also draws as a skeleton placeholder (applyHighlight).
 */
@SuppressLint("AppCompatCustomView")
public class EllipsizingTextView extends HighlightEmptyStringTextView {

	// No initialisers: TextView's constructor already sets the text through onTextChanged.
	public CharSequence fullText;
	public boolean ellipsized;
	public boolean needsUpdate;
	public boolean updatingText;

	public EllipsizingTextView(final Context context) {
		super(context);
		super.setEllipsize(null);
	}

	public EllipsizingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// The text is shortened here, so the built-in ellipsizing stays off.
		super.setEllipsize(null);
	}

	public boolean hasEllipsis() {
		return ellipsized;
	}

	public final Layout createLayout(CharSequence text) {
		return new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(),
				Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
	}

	/**
	 * Needs the view's width, so it runs from onDraw; spans of the cut text are kept.
	 */
	public final void updateEllipsizedText() {
		final int maxLines = getMaxLines();
		if (fullText == null || maxLines <= 0 || getWidth() - getPaddingLeft() - getPaddingRight() <= 0) {
			return;
		}
		needsUpdate = false;

		final Layout layout = createLayout(fullText);
		boolean cut = layout.getLineCount() > maxLines;
		CharSequence displayText = fullText;
		if (cut) {
			SpannableStringBuilder text = new SpannableStringBuilder(fullText, 0, layout.getLineEnd(maxLines - 1));
			// Whole words are dropped from the end until the text and the ellipsis fit; a single
			// word that is too long stays and is cut by the view.
			while (true) {
				while (text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1))) {
					text.delete(text.length() - 1, text.length());
				}
				final int lastSpace = text.toString().lastIndexOf(' ');
				if (lastSpace <= 0 || createLayout(text + "\u2026").getLineCount() <= maxLines) {
					break;
				}
				text.delete(lastSpace, text.length());
			}
			displayText = text.append('\u2026');
		}
		ellipsized = cut;

		if (!TextUtils.equals(getText(), displayText)) {
			updatingText = true;
			setText(displayText);
			updatingText = false;
		}
	}

	@Override
	public void onDraw(final Canvas canvas) {
		if (needsUpdate) {
			updateEllipsizedText();
		}
		super.onDraw(canvas);
	}

	@Override
	public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		needsUpdate = true;
	}

	@Override
	public void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		super.onTextChanged(text, start, before, after);
		if (!updatingText) {
			fullText = text;
			needsUpdate = true;
		}
	}

	@Override
	public void setMaxLines(final int maxLines) {
		super.setMaxLines(maxLines);
		needsUpdate = true;
	}
}
