/*
 * Linear layout that hands its pressed state only to children with duplicate-parent-state enabled
 * and never runs the inherited pressed-state dispatch.
 */
package pl.pelbetro.mobile.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutAwareDuplicateParentState extends LinearLayout {
    public LinearLayoutAwareDuplicateParentState(Context context) {
        super(context);
    }

    public LinearLayoutAwareDuplicateParentState(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutAwareDuplicateParentState(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void dispatchSetPressed(boolean pressed) {
        for (int i = 0; i < getChildCount(); i++) {

            // Children without duplicate-parent-state keep their own pressed state, because the
            // inherited dispatch is skipped and only these children are updated.
            if (getChildAt(i).isDuplicateParentStateEnabled()) {
                getChildAt(i).setPressed(pressed);
            }
        }
    }
}
