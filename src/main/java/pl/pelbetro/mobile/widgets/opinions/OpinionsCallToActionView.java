/*
 * Horizontal button that pairs a count badge with a label and is used either to show opinions or
 * to add one. initViews builds both text views. setEnabled then picks the background, colours,
 * padding, label, badge icon and click listener from the enabled flag and the count, and it can be
 * called again at any time to restyle the same views. setFontSize shrinks the text and the badge
 * only when a size below 15 is requested.
 */
package pl.pelbetro.mobile.widgets.opinions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util2.DarkModeHelper;

import pl.pelbetro.mobile.R;

public class OpinionsCallToActionView extends LinearLayout {
    public TextView countView = null;

    public TextView actionView = null;

    public OpinionsCallToActionView(Context context) {
        super(context);
        initViews();
    }

    public OpinionsCallToActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OpinionsCallToActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private LayoutParams getDefaultOpinionsIconLayoutParams()
    {
        // The badge is 36dp tall with a wrap-content width. Its left margin is the
        // article_button_height dimension minus that height, so the margin is negative when the
        // dimension is smaller than 36dp.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        int padding = getResources().getDimensionPixelSize(R.dimen.article_button_height);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, size);
        lp.leftMargin = padding - size;
        return lp;
    }

    public final void initViews() {
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(HORIZONTAL);
        countView = new TextView(getContext());
        actionView = new TextView(getContext());

        Typeface tf = Typeface.create("sans-serif-light", Typeface.NORMAL);
        countView.setLayoutParams(getDefaultOpinionsIconLayoutParams());
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        countView.setGravity(Gravity.CENTER);
        countView.setSingleLine(true);
        countView.setTypeface(tf, Typeface.BOLD);
        // At least two ems wide, so a blank count still leaves room for the icon drawn as its
        // background.
        countView.setMinEms(2);

        addView(countView);

        actionView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        actionView.setGravity(Gravity.CENTER);
        actionView.setSingleLine(true);
        actionView.setTypeface(tf, Typeface.NORMAL);
        actionView.setText(R.string.fragment_article_see_opinions);

        int paddingHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        actionView.setPadding(paddingHorizontal, 0, (int)(paddingHorizontal*1.5), 0);

        addView(actionView);

        // Applies the first styling with a zero count and no listeners, so an enabled view shows
        // the add-opinion state with no click handler until setEnabled is called again.
        setEnabled(isEnabled(), 0, null, null);
    }

    public void setEnabled(boolean enabled, int count, OnClickListener listener, OnClickListener addListener) {
        setBackgroundResource(enabled ? R.drawable.article_button_enabled_background : R.drawable.article_button_disabled_background);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int verticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);

        Drawable drawable;
        int textColor;
        boolean opIcon = false;
        // The disabled state hides the count by making its text transparent and adds 5dp of
        // vertical padding. The enabled state uses no vertical padding.
        if (enabled) {
            textColor = ContextCompat.getColor(getContext(), R.color.tsi_blue);
            actionView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_gray));
            countView.setTextColor(Color.WHITE);
            setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);
        } else {
            textColor = ContextCompat.getColor(getContext(), R.color.text_gray);
            actionView.setTextColor(ContextCompat.getColor(getContext(), R.color.background));
            countView.setTextColor(Color.TRANSPARENT);
            setPadding(getPaddingLeft(), verticalPadding, getPaddingRight(), verticalPadding);
        }
        // A count of zero or less switches to the add-opinion label and icon and wires
        // addListener. Any positive count, or a disabled view, shows the see-opinions label wired
        // to listener.
        if (enabled && count <= 0) {
            actionView.setText(R.string.action_add_opinion);
            // In night mode the add icon uses its own night drawable, and opIcon marks it so it is
            // not tinted below.
            if (DarkModeHelper.INSTANCE.isSystemNightActive(getResources())) {
                opIcon = true;
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_opinions_add_night);
            } else {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_opinions_add);
            }
            setOnClickListener(addListener);
        } else {
            actionView.setText(R.string.fragment_article_see_opinions);
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_opinions_see);
            setOnClickListener(listener);
        }
        if (null != drawable) {
            // Light mode multiplies the icon by the state colour. Night mode tints disabled icons
            // gray and multiplies only enabled icons other than the night add icon. mutate keeps
            // the tint from spreading to other users of the same drawable.
            if (!DarkModeHelper.INSTANCE.isSystemNightActive(getResources())) {
                drawable.mutate().setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
            } else {
                if (!enabled) {
                    drawable.mutate().setTint(ContextCompat.getColor(getContext(), R.color.text_gray));
                } else if (!opIcon) {
                    drawable.mutate().setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
                }
            }

            countView.setBackground(drawable);
        }

        // A zero count shows two spaces so the badge keeps some width, and 5 becomes " 5 " with a
        // padding space on each side.
        String numText = count == 0 ? "  " : " "+count+" ";

        countView.setText(numText);
        actionView.setEnabled(enabled);
        countView.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setFontSize(int size)
    {
        // Only shrinks: sizes of 15 and above keep the 15sp defaults set in initViews.
        if (size >= 15) {
            return;
        }
        if (actionView == null || countView == null) {
            return;
        }
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size+1);

        LayoutParams lp = getDefaultOpinionsIconLayoutParams();
        // Scales the badge relative to 17, so size 13 gives about 0.76 and a 108 px badge height
        // becomes 82 px. The width stays wrap-content, because its value is negative and the check
        // skips it.
        float multiplier = ((float)size)/17;
        if (lp.width > 0) {
            lp.width = (int)(lp.width * multiplier);
        }
        lp.height = (int)(lp.height * multiplier);
        lp.leftMargin = (int)(lp.leftMargin * multiplier);
        countView.setLayoutParams(lp);
    }
}
