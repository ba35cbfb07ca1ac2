/*
 * A nested scroll view with a bounce overscroll effect, scroll interceptors that unregister
 * themselves, and a scroll position that can be requested before the content is laid out. Each
 * scroll change records lastScrollY, asks each interceptor whether to stay registered, and
 * forwards the position to overscrollListener. Every constructor creates the bounce decorator
 * through initOverscroll. The decorator forwards its own offsets to the same listener and consumes
 * touches while swallowScroll is set.
 */
package pl.pelbetro.mobile.widgets.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.Iterator;

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

public class OverscrollArticleScrollView extends MultiTouchAwareNestedScrollView
{
    public VerticalOverScrollBounceEffectDecorator overscrollEffect = null;
    public OverscrollListener overscrollListener = null;
    public boolean swallowScroll = false;

    public void addInterceptor(ScrollInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    public interface ScrollInterceptor {
        boolean accept(int l, int t, int oldl, int oldt);
    }

    public ArrayList<ScrollInterceptor> interceptors = new ArrayList<>();

    public void clearInterceptors() {
        interceptors.clear();
    }

    /**
     * Lets the bounce decorator ask whether the wrapped view sits at its top or bottom edge, using
     * canScrollVertically with -1 for up and 1 for down.
     */
    public class NestedScrollViewAdapter implements IOverScrollDecoratorAdapter
    {
        public final NestedScrollView scrollView;

        public NestedScrollViewAdapter(NestedScrollView scrollView)
        {
            this.scrollView = scrollView;
        }

        // true when the view cannot scroll further down
        @Override
        public boolean isInAbsoluteEnd()
        {
            return !scrollView.canScrollVertically(1);
        }

        // true when the view cannot scroll further up
        @Override
        public boolean isInAbsoluteStart()
        {
            return !scrollView.canScrollVertically(-1);
        }

        @Override
        public View getView()
        {
            return scrollView;
        }
    }

    public interface OverscrollListener
    {
        void onOverscroll(float offset);
    }

    public void removeInterceptor(ScrollInterceptor interceptor) {
        interceptors.remove(interceptor);
    }

    /**
     * -1 means no pending scroll. Any value of 0 or more is kept until a later onLayout can apply
     * it, then reset to -1.
     */
    public int pendingScrollY = -1;

    public void setPendingScrollY(int pendingScrollY) {
        this.pendingScrollY = pendingScrollY;
    }

    public int lastScrollY = 0;

    public int getLastScrollY() {
        return lastScrollY;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (pendingScrollY >= 0) {

            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int height = b - t;
            int contentViewHeight = 0;

            if (getChildCount() > 0) {
                View view = getChildAt(0);
                contentViewHeight += view.getMeasuredHeight();
            }

            // apply the pending scroll once the content is tall enough to reach it
            if (pendingScrollY <= Math.max(0, contentViewHeight - (height - verticalPadding))) {
                scrollTo(0, pendingScrollY);

                pendingScrollY = -1;
            }
        }
    }


    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        lastScrollY = t;

        // An interceptor that returns false is removed through the iterator, so it gets no further
        // scroll changes.
        for (Iterator<ScrollInterceptor> it = interceptors.iterator(); it.hasNext();) {

            ScrollInterceptor interceptor = it.next();
            if (!interceptor.accept(l, t, oldl, oldt)) {
                it.remove();
            }

        }
        // Normal scrolling sends the plain scroll Y here, and bounce offsets reach the same
        // listener from initOverscroll.
        if (overscrollListener != null) {
            overscrollListener.onOverscroll(t);
        }
    }

    public void setOnOverscrolledInterface(OverscrollListener listener) {
        overscrollListener = listener;
    }

    public OverscrollArticleScrollView(Context context)
    {
        super(context);
        initOverscroll();
    }

    public final void initOverscroll()
    {
        // Builds the decorator around this view via the adapter. Its instance initializer routes
        // every offset update to onOverScrollUpdate.
        overscrollEffect = new VerticalOverScrollBounceEffectDecorator(new NestedScrollViewAdapter(this), 3.0f, 1.0f, -2.0f)
        {
            { setOverScrollUpdateListener((decor, state, offset) -> onOverScrollUpdate(offset)); }

            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                // While swallowing, the drag is consumed here and the view does not scroll.
                return super.onTouch(v, event) || swallowScroll;
            }

            public void onOverScrollUpdate(float d) {
                if (overscrollListener != null) {
                    // Only offsets greater than zero are forwarded, and they are negated: a
                    // decorator offset of 30 is reported as -30, while zero or negative offsets
                    // are dropped.
                    final float overscroll = -d;
                    if (overscroll < 0) {
                        overscrollListener.onOverscroll(overscroll);
                    }
                }
            }
        };
    }

    public void setSwallowScroll(boolean swallowScroll)
    {
        // swallowScroll only acts through the decorator's onTouch, so the flag is changed only
        // once the decorator exists.
        if(overscrollEffect != null)
            this.swallowScroll = swallowScroll;
    }

    public OverscrollArticleScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initOverscroll();
    }

    public OverscrollArticleScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initOverscroll();
    }
}
