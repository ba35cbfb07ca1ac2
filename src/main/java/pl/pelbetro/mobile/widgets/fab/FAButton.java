/*
 * Builds a horizontal floating action button from an inflated layout with a text view and an icon
 * view, and animates it between expanded and collapsed states. Each constructor clears the
 * expanded flag, creates an empty AnimatorSet and calls initView, which must run before the
 * setters because it looks up both child views.
 */
package pl.pelbetro.mobile.widgets.fab;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.animation.FabAnimations;

import pl.pelbetro.mobile.R;

public class FAButton extends LinearLayout{
    public TextView textView;
    public ImageView iconView;

    public AnimatorSet animator;

    public boolean expanded;

    public FAButton(Context context) {
        super(context);
        expanded = false;
        animator = new AnimatorSet();
        initView();

    }

    public FAButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        expanded = false;
        animator = new AnimatorSet();
        initView();
    }

    public FAButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        expanded = false;
        animator = new AnimatorSet();
        initView();
    }

    /**
     * Layout params are set only when none exist, so a size already given is kept; otherwise the
     * button starts as a small square.
     */
    public final void initView() {
        if(getLayoutParams() == null)
            setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.fab_dynamic_size_small), getResources().getDimensionPixelSize(R.dimen.fab_dynamic_size_small)));

        setBackgroundResource(R.drawable.fab_dynamic_background);

        // Elevation is 2dp in pixels; for example, a density of 3 gives 6 pixels.
        float scale = getResources().getDisplayMetrics().density;
        float toPixels = 2.f * scale;

        ViewCompat.setElevation(this, toPixels);

        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(HORIZONTAL);

        setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.drawable.button_elevation_state_list_anim));

        // Attaching the inflated layout to this button is what lets the findViewById calls below
        // find the text and icon views.
        LayoutInflater.from(getContext()).inflate(R.layout.fabutton_layout, this, true);

        textView = findViewById(R.id.fabutton_text);
        iconView = findViewById(R.id.fabutton_icon);
    }

    /**
     * Gives only the painted width of the current text, without padding or margins;
     * getHorizontalMarginSum supplies the margins.
     */
    public float measureTextWidth(){
        String text = textView.getText().toString();
        float width = textView.getPaint().measureText(text);

        return width;
    }

    public int getHorizontalMarginSum() {
        // The cast holds only while the text view's layout params are LinearLayout params.
        LinearLayout.LayoutParams params = (LayoutParams) textView.getLayoutParams();
        return params.leftMargin + params.rightMargin;
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setText(int resourceId) {
        textView.setText(resourceId);
    }

    public void setIconRes(int resourceId){
        iconView.setImageResource(resourceId);
    }

    /**
     * Asking for the current state returns the existing animator without restarting it. Otherwise
     * the flag flips, clickability follows the new state, and the animator built from the previous
     * one is started and returned.
     */
    public AnimatorSet animateTo(boolean expanded){
        if (this.expanded == expanded)
            return animator;

        this.expanded = expanded;

        setClickable(expanded);
        animator = FabAnimations.animateFabScale(expanded, this, animator);
        animator.start();

        return animator;
    }

    public AnimatorSet getFABAnimator() {
        return animator;
    }

    @Override
    @SuppressLint("GetContentDescriptionOverride")
    public CharSequence getContentDescription() {
        // A disabled button reports no content description.
        if(!this.isEnabled()){
            return null;
        }
        return super.getContentDescription();
    }
}
