/*
 * VR panorama view whose measured height is always its width divided by aspectRatio, whatever
 * height the parent offers. The ratio defaults to 2.0. It can be set from the XML attribute when
 * the view is inflated with attributes, or through the setter.
 */
package pl.pelbetro.mobile.widgets.panorama;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import app.StyleableAttrs;

import pl.pelbetro.mobile.R;

public class VrPanoramaAspectRatioView extends VrPanoramaView {

    public float aspectRatio = 2.0f;

    /**
     * The code-only constructor reads no attributes, so the ratio stays at 2.0 unless the setter
     * is called.
     */
    public VrPanoramaAspectRatioView(Context context) {
        super(context);
    }

    public VrPanoramaAspectRatioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                StyleableAttrs.VrPanoramaAspectRatioView);
        // When the attribute is missing, the default 2.0 stays.
        aspectRatio = styledAttributes.getFloat(R.styleable.VrPanoramaAspectRatioView_panoramaAspectRatio, aspectRatio);
        // The TypedArray must be recycled after use; the ratio has already been copied into the
        // field.
        styledAttributes.recycle();
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Does not request a new layout, so a changed ratio takes effect at the next measure pass.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // force content aspect ratio
        height = (int) (width / aspectRatio);

        // Both specs are EXACTLY, so the parent's height mode and size are ignored. For example,
        // width 1080 with ratio 2.0 gives height 540.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height,  View.MeasureSpec.EXACTLY));
    }

}
