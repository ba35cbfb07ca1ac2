/*
 * List view with an elastic bounce on its vertical edges, made by wrapping itself in a
 * bounce-effect decorator at construction. The decorator passes every overscroll update to the
 * registered OverscrolledListener. It also records the drag offset whenever its size reaches 150
 * dp. When the decorator next changes state, a recorded offset is reported as onEdgeReached in
 * place of the normal state transition. Each touch event also goes to the touch reporter before
 * the list handles it.
 */
package pl.pelbetro.mobile.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class OverscrollGalleryListView extends ListView {
    public OutsideItemClickListener outsideItemClickListener = null;
    public OverscrolledListener overscrollListener = null;
    /**
     * Must be set before the first touch reaches the view, since dispatchTouchEvent calls it
     * without a null check.
     */
    public View.OnTouchListener touchReporter = null;

    public OverscrollGalleryListView(Context context) {
        super(context);
        initOverscroll();
    }

    public OverscrollGalleryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOverscroll();
    }

    public OverscrollGalleryListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initOverscroll();
    }

    /**
     * The threshold is fixed in pixels once, at construction, from 150 dp and the current display
     * density.
     */
    public final void initOverscroll() {

        final float threshold = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 150,
                getContext().getResources().getDisplayMetrics());

        // Bounce effect on the list edges; a drag beyond the threshold reports the reached edge instead
        new me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator(new me.everything.android.ui.overscroll.adapters.AbsListViewOverScrollDecorAdapter(this), 1.0F, 1.0F, -2.0F) {
            // Offset of the latest translate call when it reached the threshold while a listener
            // was set, otherwise 0.
            public float dragOffset = 0;

            { setOverScrollUpdateListener((decor, state, offset) -> onOverScrollUpdate(offset)); }

            @Override
            public void issueStateTransition(me.everything.android.ui.overscroll.OverScrollBounceEffectDecoratorBase.IDecoratorState state) {
                // A recorded offset replaces the normal transition with an edge report. For
                // example, with 150 dp equal to 450 px at density 3, a drag offset of -500 reports
                // onEdgeReached(true).
                if (dragOffset != 0 && getOverscrollListener(OverscrollGalleryListView.this) != null) {
                    getOverscrollListener(OverscrollGalleryListView.this).onEdgeReached(dragOffset < 0);
                } else {
                    super.issueStateTransition(state);
                }
                // Cleared so that a later transition without a new qualifying drag runs normally.
                dragOffset = 0;
            }

            public void onOverScrollUpdate(float amount) {
                if (getOverscrollListener(OverscrollGalleryListView.this) != null) {
                    getOverscrollListener(OverscrollGalleryListView.this).onOverscrolled(amount);
                }
            }

            @Override
            public void translateView(View view, float velocity) {
                // The offset is recorded before the default handling runs, so a later issueStateTransition() call
                // sees this drag's value.
                handleDrag(velocity);
                super.translateView(view, velocity);
            }

            @Override
            public void translateViewAndEvent(View view, float velocity, MotionEvent event) {
                // Records the offset the same way as translateView, for the path that also
                // receives the motion event.
                handleDrag(velocity);
                super.translateViewAndEvent(view, velocity, event);
            }

            // A short drag, or no listener, clears the offset, so only the last translate call
            // before a transition decides whether an edge is reported.
            public final void handleDrag(float offset) {
                if (getOverscrollListener(OverscrollGalleryListView.this) != null && Math.abs(offset) >= threshold) {
                    dragOffset = offset;
                } else {
                    dragOffset = 0;
                }
            }
        };
    }

    /**
     * The decorator reads the listener through this accessor on every call, so a listener set
     * after construction is still seen.
     */
    public static OverscrolledListener getOverscrollListener(OverscrollGalleryListView listView) {
        return listView.overscrollListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The reporter's return value is ignored; the list always handles the event afterwards.
        touchReporter.onTouch(this, event);
        return super.dispatchTouchEvent(event);
    }

    public void setOnOutsideItemClickListener(OutsideItemClickListener listener) {
        outsideItemClickListener = listener;
    }

    public void setOnOverscrolledInterface(OverscrolledListener listener) {
        overscrollListener = listener;
    }

    public void setOnTouchReporter(View.OnTouchListener listener) {
        touchReporter = listener;
    }

    public interface OutsideItemClickListener {
    }

    public interface OverscrolledListener {
        void onOverscrolled(float amount);
        /**
         * edge is true when the recorded drag offset was negative.
         */
        void onEdgeReached(boolean edge);
    }
}
