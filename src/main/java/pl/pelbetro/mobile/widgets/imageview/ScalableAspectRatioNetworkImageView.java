/*
 * Measures a network image view so that one side follows the layout size and the other follows an
 * aspect ratio, taken from fixedAspectRatio when it is positive and from the drawable's intrinsic
 * size otherwise. The derived side can be capped by maxAspectRatio, whose numeric value comes from
 * PhotoUtils; when a cap applies, the scale type becomes CENTER_CROP so the image fills the
 * clipped box.
 */
package pl.pelbetro.mobile.widgets.imageview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.util2.PhotoUtils;

public class ScalableAspectRatioNetworkImageView extends FadeInNetworkImageView {
    public ScalableAspectRatioNetworkImageView(Context context) {
        super(context);
    }

    public ScalableAspectRatioNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalableAspectRatioNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PhotoUtils.AspectRatio maxAspectRatio = PhotoUtils.AspectRatio.AR_FREE;
    /**
     * Width divided by height; 0 or less means the drawable's intrinsic ratio is used.
     */
    public float fixedAspectRatio = 0.0F;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable d = getDrawable();

            if (d == null) {
                setMeasuredDimension(0, 0);
                return;
            }

            // Only the sizes of the specs are read; their modes are ignored.
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            if (h == 0 && w == 0) {
                setMeasuredDimension(w, h);
            } else if (h != 0 && (getLayoutParams() == null || getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT)) {
                if (w != 0 && (getLayoutParams() == null || getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT)) {
                    setMeasuredDimension(w, h);
                } else {
                    int calcWidth;
                    if (fixedAspectRatio <= 0.0F) {
                        // Example: an 800x600 drawable with h 300 gives width 400; with a cap
                        // value of 1.0, maxDesiredWidth is 300 and 300 is used.
                        calcWidth = d.getIntrinsicWidth() * h / d.getIntrinsicHeight();
                    } else {
                        calcWidth = (int) (h * fixedAspectRatio);
                    }

                    float maxAspect = PhotoUtils.INSTANCE.getAspectRatioValue(this.maxAspectRatio);
                    if (maxAspect > 0.0F) {
                        // noinspection SuspiciousNameCombination
                        int maxDesiredWidth = (int) (h * maxAspect);

                        calcWidth = Math.min(calcWidth, maxDesiredWidth);
                        setScaleType(ScaleType.CENTER_CROP);
                    }

                    setMeasuredDimension(calcWidth, h);
                }
            } else {
                int calcHeight;
                if (fixedAspectRatio <= 0.0F) {
                    calcHeight = d.getIntrinsicHeight() * w / d.getIntrinsicWidth();
                } else {
                    // Example: w 300 and fixedAspectRatio 1.5 give height 200.
                    calcHeight = (int) (w / fixedAspectRatio);
                }

                float maxAspect = PhotoUtils.INSTANCE.getAspectRatioValue(this.maxAspectRatio);
                if (maxAspect > 0.0F) {
                    // noinspection SuspiciousNameCombination
                    int maxDesiredHeight = (int) (w / maxAspect);

                    calcHeight = Math.min(calcHeight, maxDesiredHeight);
                    setScaleType(ScaleType.CENTER_CROP);
                }

                setMeasuredDimension(w, calcHeight);
            }
        } catch (Exception ex) {
            // Any exception, such as integer division by a zero intrinsic size, falls back to the
            // superclass measuring.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public float getFixedAspectRatio() {
        return this.fixedAspectRatio;
    }

    public void setFixedAspectRatio(float fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        // requestLayout applies the new ratio at once; setMaxAspectRatio does not call it, so its
        // value applies from the next measure pass.
        requestLayout();
    }

    public void setMaxAspectRatio(PhotoUtils.AspectRatio ar) {
        this.maxAspectRatio = ar;
    }
}
