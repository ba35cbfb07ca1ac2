/*
 * Extends a web view so that registered listeners hear about vertical scrolling and about pushes
 * past the top or bottom edge. Adding a listener twice has no effect. Each dispatch loops over a
 * copy of the list, so a listener may add listeners while it is being called. Overscroll detection
 * only adds callbacks and leaves the superclass result unchanged.
 */
package pl.pelbetro.mobile.widgets.web;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class ObservableWebView extends LollipopFixedWebView {
    public ArrayList<ScrollListener> listeners = new ArrayList<>();

    public ObservableWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ObservableWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public ObservableWebView(Context context) {
        super(context);
    }

    public void addScrollListener(ScrollListener scrollListener) {
        if (!this.listeners.contains(scrollListener)) {
            this.listeners.add(scrollListener);
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the vertical offsets are passed on. The horizontal values are dropped.
        for (ScrollListener listener : new ArrayList<>(this.listeners)) {
            listener.onScroll(t, oldt);
        }
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // TRUE when pulled past the top, FALSE when pushed past the bottom, null otherwise
        Boolean top;
        if (scrollY == 0 && deltaY < 0) {
            top = Boolean.TRUE;
        } else if (!(scrollRangeY != 0 && scrollY != scrollRangeY || deltaY <= 0)) {
            top = Boolean.FALSE;
        } else {
            top = null;
        }
        if (top != null) {
            for (ScrollListener listener : new ArrayList<>(this.listeners)) {
                listener.onOverscroll(scrollY, top);
            }
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public interface ScrollListener {
        void onOverscroll(int scrollY, boolean atTop);

        void onScroll(int scrollY, int oldScrollY);
    }
}
