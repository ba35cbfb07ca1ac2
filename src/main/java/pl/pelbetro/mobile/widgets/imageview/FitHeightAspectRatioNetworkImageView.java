/*
 * Shows a network image scaled to the view's measured height, keeping the bitmap's aspect ratio
 * and resizing the view's layout params to match. Callers set imageLoader and imageUrl; each
 * layout pass calls loadImage, which requests the image until a scaled bitmap has been applied and
 * then clears imageUrl so no further requests are made.
 */
package pl.pelbetro.mobile.widgets.imageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

@SuppressLint("AppCompatCustomView")
public class FitHeightAspectRatioNetworkImageView extends ImageView {
    public FitHeightAspectRatioNetworkImageView(Context context) {
        super(context);
    }

    public FitHeightAspectRatioNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitHeightAspectRatioNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageLoader imageLoader;

    public String imageUrl = null;

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after every layout, so getMeasuredHeight is already set when a response is handled.
        loadImage();
    }

    public final void loadImage() {
        if (imageLoader != null && imageUrl != null) {

            imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                private void relayout() {
                    FitHeightAspectRatioNetworkImageView.this.requestLayout();
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                    Bitmap bitmap = container != null ? container.getBitmap() : null;

                    // Volley's ImageLoader can call back immediately with isImmediate true and no
                    // bitmap while the request is still pending; such a call is ignored.
                    if (bitmap == null) {
                        return;
                    }

                    int targetHeight = getMeasuredHeight();
                    // A height of 0 skips the image and leaves imageUrl set, so the next layout
                    // requests it again. Example: a 400x200 bitmap with height 100 gives ratio 2.0
                    // and width 200.
                    if (targetHeight > 0) {
                        float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();

                        int targetWidth = (int) (aspectRatio * targetHeight);
                        bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);

                        if (getLayoutParams() != null) {
                            getLayoutParams().width = targetWidth;
                            getLayoutParams().height = targetHeight;
                        } else {
                            setLayoutParams(new ViewGroup.LayoutParams(targetWidth, targetHeight));
                        }

                        setImageBitmap(bitmap);
                        setVisibility(View.VISIBLE);

                        // Posted rather than run at once because onResponse may run inside
                        // loadImage and so inside onLayout; posting lets the new layout params
                        // apply after the current pass.
                        post(() -> relayout());

                        // Loaded once; later layouts must not load it again
                        FitHeightAspectRatioNetworkImageView.this.imageUrl = null;
                    }
                }


                @Override
                public void onErrorResponse(VolleyError error) {
                    // INVISIBLE keeps the view's space; imageUrl stays set, so later layouts retry
                    // the request.
                    FitHeightAspectRatioNetworkImageView.this.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

}
