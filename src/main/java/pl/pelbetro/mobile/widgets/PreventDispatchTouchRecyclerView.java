/*
 * RecyclerView whose touch dispatch can be switched off. While preventDispatch is true, which is
 * its initial value, every touch event is dropped and reported as unhandled.
 */
package pl.pelbetro.mobile.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class PreventDispatchTouchRecyclerView extends RecyclerView {
    public boolean preventDispatch = true;

    public PreventDispatchTouchRecyclerView(Context context) {
        super(context);
    }

    public PreventDispatchTouchRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreventDispatchTouchRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs the inherited dispatch directly, without checking preventDispatch.
     */
    public boolean dispatchTouchEventSuper(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Thanks to short-circuiting, the superclass never sees the event while dispatch is
        // prevented.
        return !preventDispatch && dispatchTouchEventSuper(ev);
    }
}
