/*
 * A text view that truncates its text to a line limit and draws a comment-count badge, and
 * optionally a "new" icon, as images at the end. setTextWithCommentsNumber stores the count and
 * sets the text with the count appended. onTextChanged strips that suffix back off into fullText
 * and flags a rebuild. The next onDraw then runs updateEllipsizedText. That method measures with
 * StaticLayout, shortens word by word behind an ellipsis while keeping figure spaces as room for
 * the badge, and places the badge bitmap over those spaces. updatingText stops the view's own
 * setText from being read back as new text.
 */
package pl.pelbetro.mobile.widgets.textview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.regex.Pattern;

import app.util2.TextFormatter;

import app.StyleableAttrs;

import pl.pelbetro.mobile.R;

public class EllipsizingTextViewWithCommentsNumber extends SelectionBugAwareTextView {

	/**
	 * Matches the trailing run of dots, commas, ellipses, semicolons, colons and whitespace, so
	 * "Hello, world. " becomes "Hello, world" before the ellipsis is added.
	 */
	public static final Pattern DEFAULT_END_PUNCTUATION_PATTERN = Pattern.compile(
			"[" +
			"." + // dot
			"," + // comma
			"\\u2026" + // ellipsis
			";" +
			":" +
			"\\s" + // white spaces
			"]*$", Pattern.DOTALL);

	/**
	 * Never added to the view tree; it is measured and drawn off-screen only to produce the badge
	 * bitmap.
	 */
	public final TextView commentsView;
	public boolean ellipsized;

	/**
	 * Set by size, padding, max-lines and text changes; cleared once updateEllipsizedText has
	 * rebuilt the displayed text.
	 */
	public boolean needsUpdate;
	public String fullText;
	/**
	 * True only while updateEllipsizedText sets the truncated spannable, so onTextChanged does not
	 * overwrite fullText with it.
	 */
	public boolean updatingText;
	public Pattern endPunctuationPattern;
	/**
	 * Mirrors the value given to setMaxLines and is what getMaxLines returns to the truncation
	 * logic.
	 */
	public int maxLinesLimit;
	public float lineSpacingMultiplier = 1.0f;
	public float lineSpacingAdd = 0.0f;
	public int commentsNumber = 0;
	public boolean isNew = false;

	public EllipsizingTextViewWithCommentsNumber(final Context context) {
		this(context, null);
	}

	public EllipsizingTextViewWithCommentsNumber(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EllipsizingTextViewWithCommentsNumber(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// Truncation is done by hand, and the setEllipsize override ignores later calls, so the
		// platform ellipsis is cleared here through super.
		super.setEllipsize(null);

		// get maxLines attribute
		final TypedArray a =
				context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLines});
		// With no maxLines attribute the limit is Integer.MAX_VALUE, so the text is never
		// truncated.
		setMaxLines(a.getInt(0, Integer.MAX_VALUE));
		a.recycle();

		// some defaults
		int commentsTextSize = -1;

		// get custom attributes
		final TypedArray b =
				context.obtainStyledAttributes(attrs, StyleableAttrs.EllipsizingTextViewWithCommentsNumber, defStyle, 0);
		commentsTextSize = b.getDimensionPixelSize(R.styleable.EllipsizingTextViewWithCommentsNumber_commentsTextSize, commentsTextSize);
		b.recycle();

		// The -1 default survives only when the attribute is absent, in which case the badge falls
		// back to 10sp.
		if (commentsTextSize < 0) {
			commentsTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getContext().getResources().getDisplayMetrics());
		}

		setEndPunctuationPattern(DEFAULT_END_PUNCTUATION_PATTERN);

		commentsView = new TextView(getContext());
		commentsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		commentsView.setTextColor(Color.WHITE);
		commentsView.setGravity(Gravity.CENTER);
		commentsView.setIncludeFontPadding(false);
		commentsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentsTextSize);
		commentsView.setBackgroundResource(R.drawable.ic_comment_tsi_blue_18dp);
	}

	private void setEndPunctuationPattern(Pattern pattern) {
		endPunctuationPattern = pattern;
	}

	/**
	 * Uses the view's paint, the width inside horizontal padding and the recorded line spacing, so
	 * its line count matches what the view itself would show.
	 */
	public final Layout createLayout(String text) {
		return new StaticLayout(
				text,
				getPaint(),
				getWidth() - getPaddingLeft() - getPaddingRight(),
				Layout.Alignment.ALIGN_NORMAL,
				lineSpacingMultiplier,
				lineSpacingAdd,
				true);
	}

	/**
	 * Measures the badge view unconstrained, lays it out at its natural size and copies its
	 * drawing cache; any failure leaves null, and the caller then adds no image spans.
	 */
	public final Bitmap renderToBitmap(final String commentsNumber) {
		Bitmap bmp = null;

		commentsView.setText(commentsNumber);
		commentsView.setDrawingCacheEnabled(true);

		try {
			commentsView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			commentsView.layout(0, 0, commentsView.getMeasuredWidth(), commentsView.getMeasuredHeight());
			commentsView.buildDrawingCache(true);

			// A copy is taken because the cache is released when caching is turned off below.
			bmp = Bitmap.createBitmap(commentsView.getDrawingCache());
		} catch (Exception e) {
		}

		commentsView.setDrawingCacheEnabled(false);

		return bmp;
	}

	public final boolean contains(String text, String what){
		int index = text.lastIndexOf(what);
		return index >= 0;
	}

	public boolean isEllipsized() {
		return ellipsized;
	}

	public final void updateEllipsizedText() {
		final int maxLines = getMaxLines();

		String counter = String.valueOf(this.commentsNumber);

		// Short counts are padded to keep the badge wide enough: 5 becomes "  5  ", 42 becomes "
		// 42 ", and 123 stays "123".
		if (this.commentsNumber < 10) {
			counter = "  " + counter + "  ";
		}

		else if (this.commentsNumber < 100) {
			counter = " " + counter + " ";
		}

		// One figure space more than the padded counter, e.g. six for "  5  "; this run reserves
		// the width the badge image later covers.
		String spaces = "\u2007";

		for (int i = 0; i < counter.length(); i++) {
			spaces += "\u2007";
		}

		// A count of 0 reserves no room, so only the bare text is measured.
		final String textWithSpaces = fullText + (this.commentsNumber == 0 ? "" : " " + spaces + " ");
		final Layout layout = createLayout(textWithSpaces);
		boolean ellipsized = false;

		String displayText = fullText;
		// The text is cut at the end of the last allowed line, cleared of the reserved spaces,
		// then trimmed word by word until text, ellipsis and reserved room fit.
		if (layout.getLineCount() > maxLines) {

			String text = textWithSpaces.substring(0,
												   layout.getLineEnd(maxLines -1)).trim();

			// Repeats while any figure space is left, so none of the placeholder run stays in the
			// cut text.
			while (contains(text, "\u2007")) {
				text = TextFormatter.INSTANCE.replaceAllFromFirst(text, "\u2007", "");
			}

			text = text.trim();

			String testText;
			// Ellipsize
			boolean fits;

			do {
				testText = text + '\u2026' + (this.commentsNumber == 0 ? "" : " " + spaces + " ");
				final Layout tempLayout = createLayout(testText);
				fits = tempLayout.getLineCount() <= maxLines;

				if (!fits) {
					final int lastSpace = text.lastIndexOf(' ');
					// A text with no space left cannot be shortened further, so the loop stops and
					// that text is used even if it still overflows.
					if (lastSpace == -1) {
						break;
					}
					text = text.substring(0, lastSpace);
				}
			}
			while (!fits);

			// Trailing punctuation is removed so the ellipsis does not follow it, e.g. "was, "
			// becomes "was" and then "was…".
			text = endPunctuationPattern.matcher(text).replaceFirst("");

			text += '\u2026';

			displayText = text;
			ellipsized = true;
		}
		try {

			SpannableString spannableString = new SpannableString(displayText);

			Bitmap bmp = renderToBitmap(counter);

			if (bmp != null) {

				// Four spaces are appended as the slot for the "new" icon.
				if (isNew) {
					displayText += "    ";
				}

				if (this.commentsNumber > 0) {
					displayText += " " + spaces + " ";
				}

				spannableString = new SpannableString(displayText);

				Drawable iconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_new_post_24dp_acc2);

				if (iconDrawable != null && isNew) {

					int baseline_offset = 10;
					// The icon is a square as tall as the badge bitmap, shifted 10 px to the
					// right.
					iconDrawable.setBounds(baseline_offset, 0, baseline_offset + bmp.getHeight(), bmp.getHeight());

					// With text "Hi", isNew and count 5, displayText has length 14 and the icon
					// spans 3 to 7; with count 0 it has length 6 and spans 3 to 5.
					int from = commentsNumber > 0 ? displayText.length() - spaces.length() - 3 - 2 : displayText.length() - 3;
					int until = (commentsNumber > 0 ? displayText.length() - spaces.length() : displayText.length() - 1) - 1;
					spannableString.setSpan(new ImageSpan(iconDrawable, DynamicDrawableSpan.ALIGN_BOTTOM), from, until, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				if (commentsNumber > 0) {
				    final Drawable drawable = new BitmapDrawable(getResources(), bmp);
					int baseline_offset = 10;
					drawable.setBounds(baseline_offset, 0, baseline_offset + bmp.getWidth(), bmp.getHeight());
					// In the length-14 example this spans 7 to 13, exactly the six figure spaces,
					// so the badge replaces the reserved room.
					spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM), displayText.length() - spaces.length() - 1, displayText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			// Keeps onTextChanged from treating the view's own display text as new content.
			updatingText = true;
			setText(spannableString);
		} catch (Exception e) {
			// If building the spans fails, the truncated text is shown without any badge or icon.
			setText(displayText);
		} finally {
			updatingText = false;
		}

		// Update our state.
		needsUpdate = false;
		if (ellipsized != this.ellipsized) {
			this.ellipsized = ellipsized;
		}
	}

	public int getCommentsNumber() {
		return commentsNumber;
	}

	@SuppressLint("Override")
	@Override
	public int getMaxLines() {
		// Returns the limit recorded by setMaxLines.
		return maxLinesLimit;
	}

	@Override
	public void onDraw(final Canvas canvas) {
		// The rebuild waits until drawing, when the view's width is known for measuring.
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
			fullText = text.toString();
			// Removes the "  N" suffix that setTextWithCommentsNumber appends, e.g. "Title  12"
			// becomes "Title", so the badge is not shown twice.
			if (commentsNumber > 0 && fullText.endsWith(String.valueOf(commentsNumber))) {
				fullText = TextFormatter.INSTANCE.replaceAllFromFirst(fullText, String.valueOf("  " + commentsNumber), "");
			}
			needsUpdate = true;
		}
	}

	public void setIsNew(boolean val) {
		isNew = val;
	}

	@Override
	public void setLineSpacing(final float add, final float mult) {
		lineSpacingAdd = add;
		lineSpacingMultiplier = mult;
		super.setLineSpacing(add, mult);
	}

	@Override
	public void setMaxLines(final int maxLines) {
		super.setMaxLines(maxLines);
		maxLinesLimit = maxLines;
		needsUpdate = true;
	}

	@Override
	public void setPadding(final int left, final int top, final int right, final int bottom) {
		super.setPadding(left, top, right, bottom);
		needsUpdate = true;
	}

	@Override
	public void setEllipsize(final TextUtils.TruncateAt where) {
		// Ellipsize settings are not respected
	}

	@Override
	public void setTextSize(final float size) {
		super.setTextSize(size);
		// The badge text is 80% of the main size, e.g. 20 gives 16.
		commentsView.setTextSize(size * 0.8F);
	}

	public void setTextWithCommentsNumber(String text, int commentsNumber) {
		this.commentsNumber = commentsNumber;
		// E.g. ("Title", 12) sets "Title  12"; onTextChanged then recovers "Title" as fullText.
		setText(commentsNumber > 0 ? text + "  " + commentsNumber : text);
	}
}
