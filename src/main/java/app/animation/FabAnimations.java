/*
 * Static helpers for a floating action button's show and hide animation, for listeners that switch
 * a view's visibility at an animation's start or end, and for shimmer control. animateFabScale
 * builds a two-step AnimatorSet from a scale change and a width change. When showing, the button
 * scales up first and then widens; when hiding, it narrows first and then shrinks. The listeners
 * hold their view weakly and detach themselves on end or cancel. updateShimmer filters on API
 * level, memory and current state before toggleShimmer applies or clears an alpha-highlight
 * shimmer.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.facebook.shimmer.Shimmer;

import java.lang.ref.WeakReference;

import app.util2.ScreenInsets;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.widgets.article.ShimmerLayout;
import pl.pelbetro.mobile.widgets.fab.FAButton;

public class FabAnimations {
    private static final int FAB_EXPAND_DURATION = 200;

    public static AnimatorSet animateFabScale(boolean toVisible, final FAButton fabButton, AnimatorSet createAnimator) {
        final float fromScale = fabButton.getScaleX();
        final float toScale = toVisible ? 1.0f : 0.0f;
        // The duration is proportional to the scale distance still left. From 0.4 to 1.0 it takes
        // 200 * 0.6 = 120 ms, and an equal start and target give 0 ms.
        int toVisibleInt = fromScale == toScale ? 0 : (int) (FAB_EXPAND_DURATION * Math.abs(fromScale - toScale));
        ValueAnimator scaleXAnimation = ValueAnimator.ofFloat(fromScale, toScale);
        scaleXAnimation.setDuration(toVisibleInt);
        scaleXAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fabButton.setScaleX((Float) animation.getAnimatedValue());
                fabButton.setScaleY((Float) animation.getAnimatedValue());
            }
        });

        int fabButtonSmallSize = fabButton.getResources().getDimensionPixelSize(R.dimen.fab_dynamic_size_small);
        // Expanded width is the small size plus the text width, with 1 added before truncation so
        // a fractional width rounds up, plus the horizontal margins.
        final int fabButtonExpandedSize = fabButtonSmallSize + (int) (1 + fabButton.measureTextWidth()) + fabButton.getHorizontalMarginSum();
        // A running set passed in is only paused, not cancelled. A fresh set is returned, so the
        // caller must keep the returned instance.
        if (createAnimator != null) {
            if (createAnimator.isStarted()) {
                createAnimator.pause();
            }
        }
        int fabSize = fabButton.getMeasuredWidth();
        // An unmeasured button (width 0) is treated as already at the small size.
        if (fabSize <= 0) {
            fabSize = fabButtonSmallSize;
        }
        final int toSize = toVisible ? fabButtonExpandedSize : fabButtonSmallSize;
        // Width time is scaled by the share of the full small-to-expanded range still to cover.
        // With small 56, expanded 156 and current 106, growing takes 200 * 50 / 100 = 100 ms.
        int sizeChangeDuration = fabSize == toSize ? 0 : (int) ((FAB_EXPAND_DURATION * (float) Math.abs(fabSize - toSize)) / (fabButtonExpandedSize - fabButtonSmallSize));
        ValueAnimator fabSizeAnimation = ValueAnimator.ofInt(fabSize, toSize);
        fabSizeAnimation.setDuration(sizeChangeDuration);
        fabSizeAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writing the layout width and requesting layout on every frame makes the parent
                // re-measure the button as it widens or narrows.
                fabButton.getLayoutParams().width = ((Integer) animation.getAnimatedValue()).intValue();
                fabButton.requestLayout();
            }
        });
        createAnimator = new AnimatorSet();
        // Set on the AnimatorSet, the interpolator is applied to both child animators.
        createAnimator.setInterpolator(new FastOutSlowInInterpolator());
        if (toVisible) {
            createAnimator.playSequentially(new Animator[]{scaleXAnimation, fabSizeAnimation});
        } else {
            createAnimator.playSequentially(new Animator[]{fabSizeAnimation, scaleXAnimation});
        }
        return createAnimator;
    }

    public static Animator.AnimatorListener createHideOnEndListener(View view) {
        return new HideOnEndListener(view);
    }

    /**
     * Hides its view when an animation finishes normally.
     */
    public static class HideOnEndListener implements Animator.AnimatorListener {
        WeakReference<View> viewWeakReference;

        public HideOnEndListener(View view) {
            this.viewWeakReference = new WeakReference<>(view);
        }

        @Override // android.animation.Animator.AnimatorListener
        public void onAnimationStart(Animator animation) {
        }

        @Override // android.animation.Animator.AnimatorListener
        public void onAnimationRepeat(Animator animation) {
        }

        @Override // android.animation.Animator.AnimatorListener
        public void onAnimationEnd(Animator animation) {
            // Removing itself first keeps a reused animator from hiding the view again on a later
            // run.
            animation.removeListener(this);
            // Hides only a view that is still alive and attached. INVISIBLE keeps its layout
            // space.
            if (this.viewWeakReference.get() != null && this.viewWeakReference.get().getParent() != null) {
                this.viewWeakReference.get().setVisibility(View.INVISIBLE);
            }
        }

        @Override // android.animation.Animator.AnimatorListener
        public void onAnimationCancel(Animator animation) {
            // A cancelled animation detaches the listener but leaves visibility unchanged.
            animation.removeListener(this);
        }
    }

    public static Animator.AnimatorListener createShowOnStartListener(View view) {
        return new ShowOnStartListener(view);
    }

    /**
     * Makes its view visible as soon as the animation starts, provided it is still alive and
     * attached, and detaches on end or cancel.
     */
    public static class ShowOnStartListener implements Animator.AnimatorListener {
        WeakReference<View> viewWeakReference;

        public ShowOnStartListener(View view) {
            this.viewWeakReference = new WeakReference<>(view);
        }

        public void onAnimationStart(Animator animation) {
            if (this.viewWeakReference.get() != null) {
                if (((View) this.viewWeakReference.get()).getParent() != null) {
                    ((View) this.viewWeakReference.get()).setVisibility(View.VISIBLE);
                }
            }
        }

        public void onAnimationRepeat(Animator animation) {
        }

        public void onAnimationEnd(Animator animation) {
            animation.removeListener(this);
        }

        public void onAnimationCancel(Animator animation) {
            animation.removeListener(this);
        }
    }

    public static void toggleShimmer(ShimmerLayout shimmerLayout, boolean start, long durationMs) {
        if (start) {
            // The highlight band drops the content's alpha to 0.6 while the rest stays fully
            // opaque. durationMs sets how long each sweep takes.
            shimmerLayout.setShimmer(new Shimmer.AlphaHighlightBuilder()
                    .setBaseAlpha(1.0f)
                    .setHighlightAlpha(0.6f)
                    .setDuration(durationMs)
                    .build());
            shimmerLayout.startShimmer();
        } else {
            // Stopping also clears the shimmer, so a later start builds a new one with the current
            // duration.
            shimmerLayout.stopShimmer();
            shimmerLayout.clearAnimation();
            shimmerLayout.setShimmer(null);
        }
    }

    public static void updateShimmer(ShimmerLayout shimmerLayout, boolean shimmering, boolean slowerOnTablet) {
        long durationMs;

        // Returns without work for a null layout, API below 23, low-memory devices, or when the
        // shimmer state already matches the request.
        if (shimmerLayout == null || Build.VERSION.SDK_INT < 23 || ScreenInsets.isLowMemoryDevice(shimmerLayout.getContext()) || shimmering == shimmerLayout.isAnimationBuilderSet()) {
            return;
        }
        durationMs = 1200;
        if (slowerOnTablet) {
            // The true-argument tablet check wins over the false-argument one. The durations
            // become 1200 * 1.6 = 1920 ms and 1200 * 1.3 = 1560 ms respectively.
            if (ScreenInsets.isTablet(shimmerLayout.getContext(), true)) {
                durationMs = (long) (1200 * 1.6d);
            } else if (ScreenInsets.isTablet(shimmerLayout.getContext(), false)) {
                durationMs = (long) (1200 * 1.3d);
            }
        }
        toggleShimmer(shimmerLayout, shimmering, durationMs);
    }
}
