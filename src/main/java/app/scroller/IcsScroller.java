/*
 * Reuses the parent's OverScroller and overrides computeScrollOffset with the same pass-through
 * call, so scrolling behaves as in the parent.
 */
package app.scroller;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(14)
public class IcsScroller extends GingerbreadScroller {

    public IcsScroller(Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }
}
