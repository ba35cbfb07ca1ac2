/*
 * Adapts the BaseScroller calls to a platform OverScroller built from the given context. Each call
 * passes through unchanged, so fling physics, bounds and overscroll all come from OverScroller.
 */
package app.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.widget.OverScroller;

@TargetApi(9)
public class GingerbreadScroller extends BaseScroller {
    public final OverScroller scroller;

    public boolean animating = false;

    public GingerbreadScroller(Context context) 
    {
        scroller = new OverScroller(context);
    }

    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
            int minY, int maxY, int overX, int overY) 
    {
        // overX and overY are how far the fling may travel past the min/max bounds before it
        // springs back.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
    }
}
