/*
 * Image listener for the toolbar decor image requested after the config is saved; both callbacks
 * are empty, so the outcome changes no state.
 */
package pl.pelbetro.mobile.activity;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class ToolbarDecorCallback
implements ImageLoader.ImageListener {
    public final ConfigSaveTask task;

    public ToolbarDecorCallback(ConfigSaveTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
