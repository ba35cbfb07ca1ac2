package lib.widget.image.zoom;

import android.view.MotionEvent;

/**
 * Touch helpers for the zoom gesture detectors.
 */
public class MotionUtil {

    /**
     * Index of the pointer that an ACTION_POINTER_DOWN/UP action refers to.
     */
    public static int getActionIndex(int action) {
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
