/*
 * Measures a network image view so that a zero side is derived from the other through the
 * drawable's intrinsic aspect ratio, while nonzero sizes are used as given.
 */
package pl.pelbetro.mobile.widgets.imageview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ScalableNetworkImageView extends FadeInNetworkImageView {
    public ScalableNetworkImageView(Context context) {
        super(context);
    }

    public ScalableNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalableNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable d = getDrawable();

            if (d == null) {
                setMeasuredDimension(0, 0);
                return;
            }

            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            if (h == 0 && w == 0) {
                setMeasuredDimension(w, h);
            } else if (h == 0) {
                // Example: a 400x200 drawable with w 300 and h 0 measures 300x150.
                setMeasuredDimension(w, w * d.getIntrinsicHeight() / d.getIntrinsicWidth());
            } else if (w == 0) {
                setMeasuredDimension(h * d.getIntrinsicWidth() / d.getIntrinsicHeight(), h);
            } else {
                setMeasuredDimension(w, h);
            }
        } catch (Exception ex) {
            // Falls back to the superclass when measuring throws, for example on a zero intrinsic
            // size.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
