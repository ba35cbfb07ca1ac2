/*
 * Animates a view's layout height between two pixel values, writing the interpolated height into
 * its layout params each frame and requesting layout.
 */
package app.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
    public final View view;
    public final int startHeight;
    public final int endHeight;

    public HeightAnimation(View view, int startHeight, int endHeight) {
        this.view = view;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Linear interpolation truncated to int, so 100 to 300 at 0.25 gives 150.
        int newHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
        layoutParams.height = newHeight;
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
