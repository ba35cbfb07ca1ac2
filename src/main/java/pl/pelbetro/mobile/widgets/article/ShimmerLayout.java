package pl.pelbetro.mobile.widgets.article;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.shimmer.Shimmer;

import com.facebook.shimmer.ShimmerFrameLayout;

/**
 * Loader layout for article
 */
public class ShimmerLayout extends ShimmerFrameLayout {
    /**
     * Tracks whether the last builder passed to setShimmer was non-null.
     */
    public boolean animationBuilderSet = false;

    public ShimmerLayout(Context context) {
        super(context);
        // Each constructor resets the builder, so new instances start with the flag false.
        clearAnimationBuilder();
    }

    public ShimmerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearAnimationBuilder();
    }

    public ShimmerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        clearAnimationBuilder();
    }

    @Override
    public ShimmerFrameLayout setShimmer(Shimmer builder) {
        animationBuilderSet = (builder != null);
        return super.setShimmer(builder);
    }

    /**
     * Checks if some animation builder object is assigned
     * @return has animation builder or not
     */
    public boolean isAnimationBuilderSet() {
        return animationBuilderSet;
    }

    /**
     * Removes animation builder
     */
    public final void clearAnimationBuilder() {
        setShimmer(null);
    }
}
