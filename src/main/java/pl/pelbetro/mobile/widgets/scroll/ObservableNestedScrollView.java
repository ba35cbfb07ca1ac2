/*
 * Reports vertical scrolling and attempts to drag past either end to every listener in
 * scrollListeners. onScrollChanged passes the new and previous Y. overScrollBy classifies the drag
 * as past the top or past the bottom and notifies listeners before handing the same arguments to
 * the base implementation.
 */
package pl.pelbetro.mobile.widgets.scroll;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class ObservableNestedScrollView extends MultiTouchAwareNestedScrollView
{
    public interface ScrollListener
    {
        void onScroll(int scrollY, int prevScrollY);
        void onOverscroll(int pos, boolean top);
    }

    /**
     * Public and mutable: callers add or remove listeners directly. Both dispatch loops iterate
     * over a copy, so a listener may change the list from inside its own callback.
     */
    public ArrayList<ScrollListener> scrollListeners = new ArrayList<>();

    public ObservableNestedScrollView(Context context)
    {
        super(context);
    }


    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
    {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        for(ScrollListener listener: new ArrayList<>(scrollListeners))
            listener.onScroll(t, oldt);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {
        // true when pulling past the top, false when pulling past the bottom, null otherwise
        Boolean overscrollAtTop = null;
        // Example: at scrollY 0 a drag with deltaY -12 marks the top. With scrollRangeY 0 (content
        // no taller than the view) any positive deltaY counts as the bottom.
        if(scrollY == 0 && deltaY < 0)
            overscrollAtTop = true;
        else if((scrollRangeY == 0 || scrollY == scrollRangeY) && deltaY > 0)
            overscrollAtTop = false;

        if(overscrollAtTop != null)
        {
            for(ScrollListener listener: new ArrayList<>(scrollListeners))
                listener.onOverscroll(scrollY, overscrollAtTop);
        }

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public ObservableNestedScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ObservableNestedScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
