/*
 * Fast scroll view that can be told to ignore which descendant inside a child gained focus, and
 * that reports each scroll position change to an optional listener. Focus handling is left
 * unchanged by default; setAllowScrollOnChildFocus(false) switches it.
 */
package pl.pelbetro.mobile.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import pl.pelbetro.mobile.widgets.fastscroll.FastScrollView;

public class WidgetCategoryFastScrollView extends FastScrollView {
    public ScrollViewListener scrollListener = null;
    public boolean allowScrollOnChildFocus = true;

    public WidgetCategoryFastScrollView(Context context) {
        super(context);
    }

    public WidgetCategoryFastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetCategoryFastScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAllowScrollOnChildFocus(boolean state) {
        allowScrollOnChildFocus = state;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        if (!allowScrollOnChildFocus) {
            // The superclass receives the direct child as the focused view in place of the deeper
            // descendant, so its focus handling works from the child.
            focused = child;
        }
        super.requestChildFocus(child, focused);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first, then the listener gets the new x and y followed by the old x
        // and y.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollViewScrolled(this, l, t, oldl, oldt);
        }
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    public interface ScrollViewListener {
        void onScrollViewScrolled(WidgetCategoryFastScrollView scrollView,
                                 int x, int y, int oldx, int oldy);
    }
}
