/*
 * Image listener for the slider photos the splash screen prefetches; both callbacks are empty, so
 * neither a loaded image nor an error changes any state.
 */
package pl.pelbetro.mobile.activity;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class SliderImageCallback
implements ImageLoader.ImageListener {
    public final SplashscreenActivity activity;

    public SliderImageCallback(SplashscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
