// A stand-in for com.google.vr.sdk.widgets.pano.VrPanoramaView, because the Google VR panorama
// SDK is not served by any registry: a plain view with no 3D renderer, no info button and no
// motion sensors, which shows the bitmap it is given across its bounds.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VrPanoramaView extends FrameLayout {

    public static class Options {
        public static final int TYPE_MONO = 1;

        public int inputType = TYPE_MONO;
    }

    private final ImageView imageView;

    public VrPanoramaView(Context context) {
        this(context, null);
    }

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        imageView.setImageBitmap(bitmap);
    }

    // Without an info button or sensors, these switches change nothing here.
    public void setInfoButtonEnabled(boolean enabled) {
    }

    public void setPureTouchTracking(boolean enabled) {
    }

    // Nothing renders continuously, so there is nothing to pause or resume.
    public void resumeRendering() {
    }

    public void pauseRendering() {
    }

    public void shutdown() {
        imageView.setImageDrawable(null);
    }
}
