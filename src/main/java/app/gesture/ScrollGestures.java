package app.gesture;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

/**
 * Fast scrolling for a NestedScrollView: a thumb drawn at the right edge while the view scrolls,
 * which can be grabbed and dragged to jump through the content. The listener follows the drag.
 */
public class ScrollGestures {

    public interface ScrollGestureListener {
        boolean isActive();

        void onScrolled(View v, ScrollGestures gestures, int scrollX, int scrollY, float percent);

        void onSwipeStart(View v, ScrollGestures gestures);

        void onSwipeEnd(View v, ScrollGestures gestures);
    }

    /**
     * How long the thumb stays shown after the last scroll, in milliseconds.
     */
    private static final long SHOW_DURATION = 1500;

    private final NestedScrollView view;
    private final Runnable hideThumb;
    private final Rect thumbRect = new Rect();
    private Drawable thumbDrawable = null;
    private boolean thumbDynamicHeight = true;
    private int thumbWidth;
    private int thumbHeight;
    private ScrollGestureListener listener = null;
    private boolean fastScrolling = false;
    private float grabOffset = 0f;
    private long shownUntil = 0;

    public ScrollGestures(NestedScrollView view) {
        this.view = view;
        hideThumb = view::invalidate;
        setThumbSize(8, 48, TypedValue.COMPLEX_UNIT_DIP);
    }

    public boolean isFastScrolling() {
        return fastScrolling;
    }

    public void setThumbDrawable(Drawable drawable) {
        thumbDrawable = drawable;
        view.invalidate();
    }

    /**
     * With a dynamic height the thumb grows with the visible share of the content, never below
     * the set height.
     */
    public void setThumbDynamicHeight(boolean dynamicHeight) {
        thumbDynamicHeight = dynamicHeight;
    }

    /**
     * Width and height in the given TypedValue unit, e.g. COMPLEX_UNIT_DIP.
     */
    public void setThumbSize(int width, int height, int unit) {
        thumbWidth = (int) TypedValue.applyDimension(unit, width, view.getResources().getDisplayMetrics());
        thumbHeight = (int) TypedValue.applyDimension(unit, height, view.getResources().getDisplayMetrics());
    }

    public void setScrollGestureListener(ScrollGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the thumb for a while; the view calls this whenever it scrolls.
     */
    public void onScrollChanged() {
        shownUntil = SystemClock.uptimeMillis() + SHOW_DURATION;
        // Redrawn once more after the period, which hides the thumb.
        view.removeCallbacks(hideThumb);
        view.postDelayed(hideThumb, SHOW_DURATION + 50);
    }

    private int getScrollRange() {
        if (view.getChildCount() == 0) {
            return 0;
        }
        int visible = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        return Math.max(0, view.getChildAt(0).getHeight() - visible);
    }

    private boolean isThumbShown() {
        return thumbDrawable != null && getScrollRange() > 0
                && (fastScrolling || SystemClock.uptimeMillis() < shownUntil);
    }

    /**
     * Places the thumb in the view's own (unscrolled) coordinates.
     */
    private void updateThumbRect() {
        int height = thumbHeight;
        int range = getScrollRange();
        if (thumbDynamicHeight && range > 0) {
            height = Math.max(thumbHeight, view.getHeight() * view.getHeight() / (view.getHeight() + range));
        }
        int top = range > 0 ? Math.round((view.getHeight() - height) * (view.getScrollY() / (float) range)) : 0;
        thumbRect.set(view.getWidth() - thumbWidth, top, view.getWidth(), top + height);
    }

    public void draw(Canvas canvas) {
        if (!isThumbShown()) {
            return;
        }
        updateThumbRect();
        // The canvas is in content coordinates, so the thumb moves along with the scroll offset.
        thumbDrawable.setBounds(thumbRect.left + view.getScrollX(), thumbRect.top + view.getScrollY(),
                thumbRect.right + view.getScrollX(), thumbRect.bottom + view.getScrollY());
        thumbDrawable.draw(canvas);
    }

    /**
     * Returns true while the event belongs to a drag of the thumb.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (fastScrolling) {
                    return true;
                }
                if (!isThumbShown()) {
                    return false;
                }
                updateThumbRect();
                if (!thumbRect.contains((int) event.getX(), (int) event.getY())) {
                    return false;
                }
                fastScrolling = true;
                grabOffset = event.getY() - thumbRect.top;
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onSwipeStart(view, this);
                }
                view.invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!fastScrolling) {
                    return false;
                }
                updateThumbRect();
                int track = view.getHeight() - thumbRect.height();
                float percent = track > 0 ? (event.getY() - grabOffset) / track : 0f;
                percent = Math.max(0f, Math.min(1f, percent));
                view.scrollTo(view.getScrollX(), Math.round(percent * getScrollRange()));
                if (listener != null) {
                    listener.onScrolled(view, this, view.getScrollX(), view.getScrollY(), percent);
                }
                view.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!fastScrolling) {
                    return false;
                }
                fastScrolling = false;
                if (listener != null) {
                    listener.onSwipeEnd(view, this);
                }
                onScrollChanged();
                view.invalidate();
                return true;
            default:
                return fastScrolling;
        }
    }
}
