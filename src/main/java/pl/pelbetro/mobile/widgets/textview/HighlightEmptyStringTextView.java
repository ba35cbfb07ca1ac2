/*
 * A skeleton-style text view. While highlighted, it fills a rectangle behind each laid-out line
 * and colours the text the same, so every line reads as a solid block. The view's background is
 * taken out at construction and drawn by hand at the start of draw. That order puts the background
 * below the highlight and the text above it. applyHighlight switches text colour and, optionally,
 * size between highlighted and default states.
 */
package pl.pelbetro.mobile.widgets.textview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import pl.pelbetro.mobile.R;

@SuppressLint("AppCompatCustomView")
public class HighlightEmptyStringTextView extends SelectionBugAwareTextView {

	public int highlightColor = Color.LTGRAY;

	public float originalTextSize;
	public int defaultTextColor;
	public ColorStateList defaultTextColors;

	public Paint highlightPaint = new Paint();
	public Rect lineBounds = new Rect();

	public boolean highlighted = false;

	public Drawable backgroundDrawable = null;

	public HighlightEmptyStringTextView(final Context context) {
		super(context);
		initFromAttributes();
	}

	public HighlightEmptyStringTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes();
	}

	public HighlightEmptyStringTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes();
	}

	/**
	 * Captures the size and colours before any highlight changes them, so applyHighlight can
	 * restore them.
	 */
	public final void initFromAttributes() {
		originalTextSize = getTextSize();
		defaultTextColor = getCurrentTextColor();
		highlightColor = ContextCompat.getColor(getContext(), R.color.skeleton_base_color);
		defaultTextColors = getTextColors();

		highlightPaint.setColor(highlightColor);

		extractBackground();
	}

	public final void extractBackground() {
		if (getBackground() != null) {
			backgroundDrawable = getBackground();
			if (backgroundDrawable.getConstantState() != null) {
				// A fresh copy from the constant state is kept, and the view's own background is
				// then made transparent, so the background is painted once, by draw.
				backgroundDrawable = backgroundDrawable.getConstantState().newDrawable();
			}
			super.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public HighlightEmptyStringTextView highlight(final int color, boolean highlighted, boolean resize) {
		this.highlightColor = color;
		highlightPaint.setColor(color);
		return applyHighlight(highlighted, resize);
	}

	public HighlightEmptyStringTextView applyHighlight(boolean highlighted, boolean resize) {
		this.highlighted = highlighted;
		if (highlighted) {
			setTextColor(highlightColor);
		} else {
			setTextColor(defaultTextColors);
		}
		if (resize) {
			// Highlighting shrinks the text to four fifths, e.g. 20 px becomes 16 px;
			// unhighlighting restores the size captured at init.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, highlighted ? originalTextSize * 4f / 5f : originalTextSize);
		}
		return this;
	}

	@Override
	public void draw(final Canvas canvas) {
		// Draw custom background
		if (backgroundDrawable != null) {
			backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
			backgroundDrawable.draw(canvas);
		}
		// Draw custom highlight
		final Layout layout = this.getLayout();
		if (highlighted && layout != null) {
			final int lineCount = layout.getLineCount();
			for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {

				lineBounds.top = layout.getLineTop(lineIndex) + this.getPaddingTop();
				lineBounds.left = (int) layout.getLineLeft(lineIndex) + this.getPaddingLeft();
				lineBounds.right = (int) layout.getLineRight(lineIndex) + this.getPaddingLeft();
				// Extra line spacing is removed from every line but the last, and the gap between
				// line height and font spacing is subtracted, so each block covers the glyph rows
				// rather than the gaps.
				lineBounds.bottom = (int) (layout.getLineBottom(lineIndex) - (lineIndex + 1 == lineCount ? 0f : layout.getSpacingAdd()) + this.getPaddingTop() - (this.getLineHeight() - this.getPaint().getFontSpacing()));

				canvas.drawRect(lineBounds, highlightPaint);
			}
		}
		// Draw default
		super.draw(canvas);
	}
}
