package pl.pelbetro.mobile.widgets.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

import app.gesture.ScrollGestures;

/**
 * NestedScrollView with a draggable fast-scroll thumb (see ScrollGestures).
 */
public class FastScrollView extends NestedScrollView {
    private final ScrollGestures fastScrollDelegate = new ScrollGestures(this);

    public FastScrollView(Context context) {
        super(context);
    }

    public FastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollGestures getFastScrollDelegate() {
        return fastScrollDelegate;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        fastScrollDelegate.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return fastScrollDelegate.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return fastScrollDelegate.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        fastScrollDelegate.onScrollChanged();
    }
}
