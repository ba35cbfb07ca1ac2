/*
 * Builds a horizontal control in code from a square PlayPauseView and, unless the speechCompact
 * attribute is set, a call-to-action label. setEnabled swaps the background, the padding and the
 * colors of both children. initAttributes ends by calling it so the first look matches the enabled
 * flag. Play state changes go to the PlayPauseView, and setFontSizeAndIconSize can shrink the icon
 * and label together.
 */
package pl.pelbetro.mobile.widgets.speech;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.StyleableAttrs;
import androidx.core.content.ContextCompat;

import pl.pelbetro.mobile.R;

@SuppressWarnings("unused")
public class ArticleToSpeechPlayPauseView extends LinearLayout
{
    public PlayPauseView playPauseView;
    public TextView label;

    /**
     * Read only from the speechCompact attribute in initAttributes; when true, no label is created
     * and label stays null.
     */
    public boolean compact = false;

    public ArticleToSpeechPlayPauseView(Context context)
    {
        super(context);
        initAttributes(null);
    }

    public final void initAttributes(AttributeSet attrs)
    {
        // 36dp converted to pixels for the current density, e.g. 72px at a density of 2.
        int buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());

        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setOrientation(LinearLayout.HORIZONTAL);

        if(attrs != null)
        {
            TypedArray attributeArray = getContext().obtainStyledAttributes(
                    attrs,
                    StyleableAttrs.ArticleToSpeechPlayPauseView
            );

            // compact mode without the label
            compact = attributeArray.getBoolean(R.styleable.ArticleToSpeechPlayPauseView_speechCompact, compact);

            attributeArray.recycle();
        }

        playPauseView = new PlayPauseView(getContext());
        playPauseView.setLayoutParams(new LinearLayout.LayoutParams(buttonHeight, buttonHeight));
        // Asks for the playing state, which animates only when the icon is not already in it.
        playPauseView.setPlaying(true);
        addView(playPauseView);

        if(!compact)
        {
            label = new TextView(getContext());
            label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.text_gray));
            label.setGravity(Gravity.CENTER);
            int sidePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            label.setPadding(sidePadding, 0, (int) (sidePadding * 1.5), 0);

            Typeface mySmallerLighterTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
            label.setTypeface(mySmallerLighterTypeface, Typeface.NORMAL);

            label.setText(R.string.speak_call_to_action);
            addView(label);
        }

        // Re-applies the current enabled flag so the overridden setEnabled styles the children
        // just created.
        setEnabled(isEnabled());
    }

    public void setPlayingAnimated(boolean mode, boolean looping) {
        // The second argument is inverted: looping true sets the icon without animation, and
        // looping false animates the change.
        playPauseView.setPlayingAnimated(mode, !looping);
    }

    public long getPlayPauseDuration() {
        // Matches the 200ms AnimatorSet duration used by PlayPauseView.animateToState.
        return 200;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        setBackgroundResource(enabled ? R.drawable.article_button_enabled_background : R.drawable.article_button_disabled_background);

        int paddingTopBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        // Disabled adds 5dp of padding at top and bottom, and enabled removes it; left and right
        // padding are kept as they are.
        if(!enabled)
            setPadding(getPaddingLeft(), paddingTopBottom, getPaddingRight(), paddingTopBottom);
        else
            setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);

        playPauseView.setColor(enabled ? ContextCompat.getColor(getContext(), R.color.tsi_blue) : ContextCompat.getColor(getContext(), R.color.text_gray));
        playPauseView.setEnabled(enabled);

        if(label != null)
        {
            label.setTextColor(enabled ? ContextCompat.getColor(getContext(), R.color.text_gray) : ContextCompat.getColor(getContext(), R.color.background));
            label.setEnabled(enabled);
        }

        super.setEnabled(enabled);
    }

    public void setFontSizeAndIconSize(int fontSizeInPixels)
    {
        // Only sizes below 15 are applied, and only when a label exists, so a compact view ignores
        // this call.
        if(fontSizeInPixels < 15 && playPauseView != null && label != null)
        {
            int buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
            // The product is computed as an int, then divided by 17 as a float and truncated. With
            // buttonHeight 72 and size 12, 864/17 gives 50px, and the left margin is 72/4 = 18.
            int iconSize = (int) (fontSizeInPixels * buttonHeight / 17f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
            lp.leftMargin = buttonHeight / 4;
            playPauseView.setLayoutParams(lp);

            label.setTextSize(fontSizeInPixels);
        }
    }

    public ArticleToSpeechPlayPauseView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(attrs);
    }

    public ArticleToSpeechPlayPauseView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }
}
