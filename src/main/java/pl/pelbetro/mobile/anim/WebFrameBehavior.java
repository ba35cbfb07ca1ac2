/*
 * Moves an AppBarLayout and a web-view child in step with nested vertical scrolling, then snaps
 * both to an edge when scrolling stops. onNestedPreScroll feeds dy to consumeNestedScroll, which
 * calls setAppBarOffset and setWebViewOffset; onStopNestedScroll calls animateHeaders, whose
 * ValueAnimators drive the same setters. The two offsets are shared state, with the app bar kept
 * in [-scrollRange, 0] and the web view in [0, scrollRange]. webView, appBarLayout, both layout
 * params and scrollRange must be assigned before any scroll, as the scroll path dereferences them.
 */
package pl.pelbetro.mobile.anim;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

public class WebFrameBehavior extends AppBarLayout.ScrollingViewBehavior {
    public int webViewOffset = 0;
    public int appBarOffset = 0;
    public int scrollRange;
    public WebView webView;
    public AppBarLayout appBarLayout;
    public CoordinatorLayout.LayoutParams appBarLayoutParams;
    public ValueAnimator appBarAnimator = null;
    public ValueAnimator webViewAnimator = null;
    public CoordinatorLayout.LayoutParams webViewLayoutParams;

    public WebFrameBehavior() {
        super();
    }

    /**
     * Always throws, so only the no-argument constructor can create this behaviour; declaring it
     * from XML attributes fails.
     */
    public WebFrameBehavior(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        throw new Exception("Java only implementation, need to use another constructor!");
    }

    /**
     * Listeners are removed once the animation reaches its target value.
     */
    private void onAppBarAnimationUpdate(int pointedOffset, ValueAnimator animation) {
        final int value = (int) animation.getAnimatedValue();
        setAppBarOffset( value );
        if( value == pointedOffset ){
            animation.removeAllListeners();
        }
    }

    private void onWebViewAnimationUpdate(View child, int pointedOffset, ValueAnimator animation) {
        final int value = (int) animation.getAnimatedValue();
        setWebViewOffset( value, child );
        if( value == pointedOffset ){
            animation.removeAllListeners();
        }
    }

    /**
     * Expects a non-negative offset; the app bar's negative offset is negated by the caller.
     */
    public final boolean isEdgeOffset(int offset) {
        return offset == 0 || offset == scrollRange;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // Lays the child out normally and returns true, which skips ScrollingViewBehavior's
        // positioning below the app bar; offsets are applied by hand instead.
        parent.onLayoutChild(child, layoutDirection);
        return true;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // No dependency is declared, so changes to the app bar never trigger a reposition here.
        return false;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        //2 is the vertical scroll axis flag
        return (nestedScrollAxes & 2) != 0;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed, int type) {
        // Runs before super so super sees the consumed array already updated.
        consumeNestedScroll(dy, child, consumed);
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int type) {
        super.onStopNestedScroll(coordinatorLayout, child, target, type);
        // Snaps the headers to an edge after every nested scroll ends.
        animateHeaders(false,  child, false);
    }

    /**
     * Returns the signed change applied, or 0 when the offset is unchanged.
     */
    public final int setAppBarOffset(int newOffset) {
        if( appBarOffset == newOffset ) return 0;
        final int deltaY = newOffset - appBarOffset; //new - old offset

        //Shift the top margin and layout:

        appBarLayoutParams.setMargins(appBarLayoutParams.leftMargin, newOffset, appBarLayoutParams.rightMargin, appBarLayoutParams.bottomMargin);
        appBarLayout.requestLayout();

        //When we are at top or bottom we need to re-shift forced
        if( isEdgeOffset(-newOffset) && isEdgeOffset(-appBarOffset) ) {
            //request another layout after this one has been applied
            appBarLayout.post(appBarLayout::requestLayout );
        }

        // The stored offset is read back from the layout params.
        appBarOffset = appBarLayoutParams.topMargin;
        return deltaY;
    }

    public final int setWebViewOffset(int newOffset, View child) {
        if( webViewOffset == newOffset ) return 0;
        final int deltaY = newOffset - webViewOffset; //new - old offset

        // offsetTopAndBottom moves the child at once, and the margin keeps it there across the
        // next layout.
        ViewCompat.offsetTopAndBottom(child, deltaY);
        webViewLayoutParams.setMargins(webViewLayoutParams.leftMargin, newOffset, webViewLayoutParams.rightMargin, webViewLayoutParams.bottomMargin);
        child.requestLayout();

        //When we are at top or bottom we need to re-shift forced
        if( isEdgeOffset(newOffset) && isEdgeOffset(webViewOffset) ) {
            //request another layout after this one has been applied
            child.post(child::requestLayout );
        }

        webViewOffset = webViewLayoutParams.topMargin;
        return deltaY;
    }

    public final void consumeNestedScroll(int dy, View child, int[] consumed) {
        //Move the app bar while it can still move in the scroll direction
        final int appBarBottom = appBarLayout.getBottom();
        if(( appBarBottom > 0 && dy > 0)
           ||( appBarBottom < scrollRange && dy < 0)) {
            // Clamped to [-scrollRange, 0], e.g. offset -10, dy 30, range 100 gives -40.
            setAppBarOffset( Math.min(0, Math.max(-scrollRange, appBarOffset - dy)) );
        }

        //Move the web view likewise and report the distance it took as consumed
        if(( webViewOffset > 0 && dy > 0)
            ||( webViewOffset < scrollRange && dy < 0  && webView.getScrollY() < scrollRange) ) {
            // e.g. offset 100, dy 30 gives 70 and a delta of -30, so consumed[1] grows by 30.
            final int consumedDy = setWebViewOffset( Math.max(0, Math.min(scrollRange, webViewOffset - dy)), child);
            if( consumed != null ) consumed[1] += -consumedDy;
        }
    }

    public void animateHeaders(boolean quickAnimation, View child, boolean expand) {

        // 150 ms animation after a 50 ms delay, or both 0 when quickAnimation is set.
        final long time = quickAnimation ? 0 : 150;
        final long offset = quickAnimation ? 0 : 50;

        // Decides whether the web view follows; it is reset below once the app bar target is
        // known.
        boolean repeat = appBarOffset != 0;

        // && binds tighter than ||, so the app bar animates only when partly shown, or when expand
        // is set.
        if( appBarOffset != 0 && appBarOffset != -scrollRange || expand )
        {
            if( appBarAnimator != null ) {
                appBarAnimator.removeAllListeners();
                appBarAnimator.cancel();
            }

            // Snaps at half the range, e.g. range 100: -60 goes to -100 and -40 goes to 0.
            final int pointedAppBarOffset = expand ? 0 : appBarOffset <= -scrollRange/2 ? -scrollRange : 0; //0 or -scrollRange

            repeat = pointedAppBarOffset != 0;

            appBarAnimator = ValueAnimator.ofInt(appBarOffset, pointedAppBarOffset);
            appBarAnimator.setDuration(time);
            appBarAnimator.setStartDelay(offset);
            appBarAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            appBarAnimator.addUpdateListener(animation -> onAppBarAnimationUpdate( pointedAppBarOffset, animation ));
            appBarAnimator.start();
        }

        // The web view snaps to scrollRange on expand, otherwise to 0.
        if( (webViewOffset != 0 && repeat) || expand )
        {
            if( webViewAnimator != null ) {
                webViewAnimator.removeAllListeners();
                webViewAnimator.cancel();
            }

            final int pointedWebViewOffset = expand ? scrollRange : 0;
            webViewAnimator = ValueAnimator.ofInt(webViewOffset, pointedWebViewOffset);
            webViewAnimator.setDuration(time);
            webViewAnimator.setStartDelay(offset);
            webViewAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            webViewAnimator.addUpdateListener(animation -> onWebViewAnimationUpdate( child, pointedWebViewOffset, animation ));
            webViewAnimator.start();
        }
    }
}
