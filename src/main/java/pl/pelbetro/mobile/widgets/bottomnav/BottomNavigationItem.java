/*
 * Shows one bottom-navigation entry as a checkable frame with an icon, a short label and an
 * optional remove icon, bound from a BottomNavItem. applyNavItem either binds the new entry at
 * once through bindContent, or shrinks and fades the old content out, binds, and grows it back.
 * setChecked switches the colours through updateColors, adds state_checked to the drawable state,
 * and animates the label between two text sizes. setColors stores the colour pair, and
 * updateColors applies whichever one matches the checked state.
 */
package pl.pelbetro.mobile.widgets.bottomnav;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import app.imageloader.ImageCacheManager;
import app.util2.BottomNavManager.BottomNavItem;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.widgets.bounded.BoundedFrameLayout;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;

public class BottomNavigationItem extends BoundedFrameLayout implements Checkable {
    /**
     * Merged into the drawable state while checked, so state-list drawables can react to
     * selection.
     */
    public static final int[] checkedStateSet = {android.R.attr.state_checked};

    /**
     * Pixel values converted from 12sp and 14sp in initViews; setTextSize is always given
     * COMPLEX_UNIT_PX so they are not scaled again.
     */
    public float unselectedTextSize;
    public float selectedTextSize;

    public View itemLayout;
    public FadeInNetworkImageView icon;
    public ImageView removeIcon;
    public TextView nameText;

    public final int defaultDuration = 200;
    /**
     * Replaced in initViews by the plustick_duration resource; animateSelection runs each half of
     * its swap for half of this value.
     */
    public int animationDuration = defaultDuration;

    public boolean checked = false;
    public boolean showRemoveIcon = false;

    public int checkedColor = Color.BLACK;
    public int uncheckedColor = Color.GRAY;

    /**
     * Non-null only while a text-size animation runs; setChecked reverses it instead of starting a
     * new one.
     */
    public ValueAnimator textSizeAnimator = null;

    public BottomNavItem navItem = null;

    public BottomNavigationItem(Context context) {
        super(context);
        initViews();
    }

    public BottomNavigationItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BottomNavigationItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setNavItem(BottomNavItem navItem, boolean showRemoveIcon) {
        applyNavItem(navItem, showRemoveIcon, true);
    }

    public BottomNavItem getNavItem() {
        return navItem;
    }

    public void applyNavItem(BottomNavItem navItem, boolean showRemoveIcon, boolean immediate) {
        // A fade-out swap needs earlier content to fade, so the first binding and immediate calls
        // bind directly.
        boolean animate = this.navItem != null && !immediate;
        this.navItem = navItem;
        this.showRemoveIcon = showRemoveIcon;
        // An "empty" entry takes no space unless the remove icons are shown, as in edit mode.
        this.setVisibility("empty".equals(navItem.getKey()) && !showRemoveIcon ? GONE : VISIBLE);

        if (animate) {
            animateSelection(false);
        } else {
            bindContent();
        }
    }

    /**
     * Uses navItem and showRemoveIcon, so applyNavItem must set both before this runs; it also
     * reapplies the current colour pair.
     */
    public final void bindContent() {
        updateColors();
        icon.setImageResource(navItem.getIconRes());
        nameText.setText(navItem.getShortTitle());
        removeIcon.setVisibility(showRemoveIcon && navItem.isPinnable() ? VISIBLE : GONE);

        if (navItem.getBadge() != null) {
            // Captured so late image responses from an earlier binding are ignored once the item
            // has been rebound to another entry.
            final BottomNavItem boundItem = navItem;
            ImageCacheManager
                    .getInstance(getContext())
                    .getSmallMemoryLoader()
                    .get(navItem.getBadge(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                            // Volley can call onResponse during get() with a null bitmap while the
                            // request is still pending, so only a real bitmap replaces the icon.
                            if (navItem == boundItem && response.getBitmap() != null) {
                                if (isImmediate) {
                                    icon.setImageBitmapSuper(response.getBitmap());
                                } else {
                                    icon.setImageBitmap(response.getBitmap());
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            if (navItem == boundItem) {
                                icon.setImageResource(R.drawable.placeholder_avatar);
                            }
                        }
                    });
        } else {
            icon.setImageResource(navItem.getIconRes());
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    public final void initViews() {
        // Weight 1 makes the items share the parent's width evenly in a horizontal LinearLayout.
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // 8dp of bottom padding converted to pixels for this display.
        final int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(0, 0, 0, paddingPx);

        animationDuration = getResources().getInteger(R.integer.plustick_duration);
        unselectedTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        selectedTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());

        int[] attrs = new int[]{R.attr.selectableItemBackgroundBorderless};
        // Reads the borderless ripple from the theme; the TypedArray is recycled as soon as the
        // drawable has been read.
        TypedArray a = getContext().obtainStyledAttributes(attrs);
        Drawable foreground = a.getDrawable(0);
        a.recycle();
        setForeground(foreground);

        // attachToRoot is true, so the layout's views become children of this frame and
        // findViewById below can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.bottom_navigation_item, this, true);
        itemLayout = findViewById(R.id.bottom_navigation_item_layout);

        icon = findViewById(R.id.bottom_navigation_item_icon);
        icon.setDefaultImageResId(R.drawable.placeholder_avatar);
        icon.setErrorImageResId(R.drawable.placeholder_avatar);
        icon.setColorFilter(uncheckedColor);

        removeIcon = findViewById(R.id.bottom_navigation_item_remove_icon);

        nameText = findViewById(R.id.bottom_navigation_item_name);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, unselectedTextSize);
        removeIcon.setVisibility(showRemoveIcon ? View.VISIBLE : View.GONE);
    }

    public final void updateColors() {
        icon.setColorFilter(isChecked() ? checkedColor : uncheckedColor);
        nameText.setTextColor(isChecked() ? checkedColor : uncheckedColor);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedStateSet);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    public void setColors(int checkedColor, int uncheckedColor) {
        setColors(checkedColor, uncheckedColor, true);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setChecked(boolean checked, boolean immediate) {
        // Nothing is animated when the state does not change, for example setChecked(true) on an
        // item that is already checked.
        boolean delayed = this.checked != checked;
        this.checked = checked;
        refreshDrawableState();

        if (delayed) {
            updateColors();

            if (textSizeAnimator == null) {
                // Built after checked is updated, so isChecked() gives the new state: checking
                // animates from the 12sp size to the 14sp size, and unchecking does the reverse.
                textSizeAnimator = ValueAnimator.ofFloat(isChecked() ? unselectedTextSize : selectedTextSize, isChecked() ? selectedTextSize : unselectedTextSize);
                // A zero duration still goes through the listeners, so the final size is set and
                // the reference is cleared; the text animation uses a fixed 200 ms, not
                // animationDuration.
                textSizeAnimator.setDuration(immediate ? 0 : 200);
                textSizeAnimator.addUpdateListener(this::onTextSizeUpdate);
                // drop the reference once the animation has finished
                textSizeAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // empty
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        textSizeAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // empty
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // empty
                    }
                });
                textSizeAnimator.start();
            } else {
                // A toggle during a running animation plays it back toward where it started, which
                // is the size for the new state; immediate has no effect on this path.
                textSizeAnimator.reverse();
            }
        }
    }

    private void onTextSizeUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
    }

    public final void animateSelection(final boolean select) {
        itemLayout.clearAnimation();
        // Scales to 0.8 and alpha 0 on the way out, then to 1 and alpha 1 on the way in, each over
        // animationDuration / 2 ms.
        itemLayout.animate().scaleX(select ? 1 : 0.8f).scaleY(select ? 1 : 0.8f).alpha(select ? 1 : 0).setDuration(animationDuration / 2).setInterpolator(new FastOutLinearInInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // empty
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After the fade-out the new entry is bound while the item cannot be seen, then
                // the item grows back in.
                if (!select) {
                    bindContent();
                    animateSelection(true);
                } else {
                    clearAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // empty
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // empty
            }
        }).start();
    }

    public void setColors(int checkedColor, int uncheckedColor, boolean immediate) {
        this.checkedColor = checkedColor;
        this.uncheckedColor = uncheckedColor;

        // When immediate is false, the new colours show only at the next updateColors, which
        // bindContent and a change of checked state both call.
        if (immediate) {
            updateColors();
        }
    }

}
