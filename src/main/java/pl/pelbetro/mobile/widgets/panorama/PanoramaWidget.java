/*
 * Shows an article's panorama image in a VR panorama view, with an optional caption and a button
 * that toggles pure touch tracking. The constructor stores the article and fallback flag and then
 * builds the view. The panorama view stays hidden while the image loads. The main image URL is
 * requested through the memory loader. If that request fails or ends without a bitmap and fallback
 * is enabled, the second URL is requested through the disk loader. Its activity lifecycle callback
 * methods resume, pause and shut down the view's rendering.
 */
package pl.pelbetro.mobile.widgets.panorama;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import app.imageloader.ImageCacheManager;
import app.util2.PhotoUtils;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.article.ArticlePanoramaPOJO;
import pl.pelbetro.mobile.widgets.bounded.BoundedRelativeLayout;

@SuppressLint("ViewConstructor")
public class PanoramaWidget extends BoundedRelativeLayout implements Application.ActivityLifecycleCallbacks {

    /**
     * Assigned in initView, which runs from the constructor; the lifecycle callbacks dereference
     * it without a null check.
     */
    public VrPanoramaAspectRatioView panoramaView = null;
    public ArticlePanoramaPOJO article;
    public boolean fallbackEnabled;

    public PanoramaWidget(Context context, int maxWidth, ArticlePanoramaPOJO article, boolean fallbackEnabled) {
        super(context, maxWidth, 0);
        this.article = article;
        this.fallbackEnabled = fallbackEnabled;
        // Called after both fields are set because initView reads the article, and the load
        // listeners read fallbackEnabled.
        initView();
    }

    public final void initView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.widget_panorama, this, true);

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.thumb_background));

        panoramaView = root.findViewById(R.id.widget_panorama_vrpanoramaview);
        panoramaView.setInfoButtonEnabled(false);

        // stays hidden until a bitmap has been loaded
        panoramaView.setVisibility(INVISIBLE);

        // On a non-HD screen both URLs come from buildUrl(url, false), so the fallback requests
        // the same address. On an HD screen the first URL is the HD variant and the fallback is
        // the non-HD one.
        boolean isHdScreen = ScreenInsets.useHdThumbs(getContext());
        String thumb1600 = PhotoUtils.INSTANCE.buildUrl(article.getPanoramaUrl(), isHdScreen);
        String thumb1100 = !isHdScreen ? thumb1600 : PhotoUtils.INSTANCE.buildUrl(article.getPanoramaUrl(), false);

        panoramaView.resumeRendering();
        loadPanorama(panoramaView, thumb1600, thumb1100);

        // A blank or missing alt becomes null, so the caption and bottom separator are only made
        // visible when there is real text.
        String alt = TextFormatter.INSTANCE.hasText(article.getAlt()) ? article.getAlt() : null;
        if (alt != null) {
            TextView caption = root.findViewById(R.id.widget_panorama_description);
            caption.setText(alt);
            caption.setVisibility(VISIBLE);

            root.findViewById(R.id.widget_panorama_separator_bottom).setVisibility(VISIBLE);
        }

        // Tracking starts off, matching the isChecked flag below; each click flips both together.
        panoramaView.setPureTouchTracking(false);
        findViewById(R.id.widget_panorama_pure_touch).setOnClickListener(new OnClickListener() {
            public boolean isChecked = false;

            @Override
            public void onClick(View v) {
                isChecked = !isChecked;
                panoramaView.setPureTouchTracking(isChecked);
            }
        });
    }

    public final void loadPanorama(final VrPanoramaAspectRatioView view, final String url1600, final String url1100) {
        ImageLoader L = ImageCacheManager.getInstance(getContext()).getMemoryLoader();
        L.get(url1600, new ImageLoader.ImageListener() {

            private void ok(Bitmap bitmap) {
                VrPanoramaView.Options options = new VrPanoramaView.Options();
                options.inputType = VrPanoramaView.Options.TYPE_MONO;

                view.setVisibility(VISIBLE);
                view.loadImageFromBitmap(bitmap, options);
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader answers at once with a null bitmap when the image is not
                // cached, then calls again with the result. Returning here stops that first empty
                // call from starting the fallback early.
                if (isImmediate && response.getBitmap() == null) {
                    return;
                }

                if (response.getBitmap() != null) {
                    ok(response.getBitmap());
                } else if (fallbackEnabled) {
                    loadThumbnail(view, url1100);
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (fallbackEnabled) {
                    loadThumbnail(view, url1100);
                }
            }

        });
    }

    /**
     * This is the last attempt, with no further fallback. On error or an empty result, the
     * panorama view stays invisible.
     */
    public final void loadThumbnail(final VrPanoramaAspectRatioView view, String url) {
        ImageLoader I = ImageCacheManager.getInstance(getContext()).getDiskLoader();
        I.get(url, new ImageLoader.ImageListener() {

            private void ok(Bitmap bitmap) {
                VrPanoramaView.Options options = new VrPanoramaView.Options();
                options.inputType = VrPanoramaView.Options.TYPE_MONO;

                view.setVisibility(VISIBLE);
                view.loadImageFromBitmap(bitmap, options);
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (isImmediate && response.getBitmap() == null) {
                    return;
                }

                if (response.getBitmap() != null) {
                    ok(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) { }

        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        // Rendering is resumed and paused together with the activity, so the view does not render
        // while the activity is paused.
        panoramaView.resumeRendering();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        panoramaView.pauseRendering();
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // After shutdown the view is not used again by this widget.
        panoramaView.shutdown();
    }

}
