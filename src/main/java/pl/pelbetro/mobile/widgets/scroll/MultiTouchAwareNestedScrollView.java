package pl.pelbetro.mobile.widgets.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * NestedScrollView that survives multi-touch: a second finger lifting during a drag can leave the
 * scroll view with a pointer index that is no longer in the event, which makes the platform throw
 * IllegalArgumentException. Such an event is dropped instead.
 */
public class MultiTouchAwareNestedScrollView extends NestedScrollView
{
    public MultiTouchAwareNestedScrollView(Context context)
    {
        super(context);
    }

    public MultiTouchAwareNestedScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MultiTouchAwareNestedScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
