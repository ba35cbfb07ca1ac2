/*
 * Shows a before/after comparison: two images sized to the same width, plus a sliding frame whose
 * width is dragged through the arrows view. initViews sizes the frame to half the image width,
 * sets both image widths and starts loading each image. Loading tries the memory loader with a URL
 * fitted to the display width. When allowFallback is set, it then tries the disk loader once with
 * a URL at half the screen's width-or-min-side. Each loaded bitmap goes through showScaled, which
 * stretches it to imageWidth with a height taken from the pojo's ratio. While the arrows are
 * dragged, onTouch keeps resizing the frame and stops parents from intercepting the gesture.
 */
package pl.pelbetro.mobile.widgets.article;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import app.imageloader.ImageCacheManager;
import app.util2.ScreenInsets;
import app.util2.PhotoUtils;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.article.ArticleBeforeAfterPOJO;
import pl.pelbetro.mobile.widgets.bounded.BoundedLinearLayout;

@SuppressLint("ViewConstructor")
public class ArticleBeforeAfterWidget extends BoundedLinearLayout implements View.OnTouchListener {
    /**
     * Must be non-null. It is read by initViews for URLs and alt text, and by showScaled for the
     * ratio.
     */
    public ArticleBeforeAfterPOJO pojo;

    public FrameLayout slidingFrame;

    public boolean allowFallback;

    /**
     * Set in initViews before any load starts. showScaled falls back to the raw bitmap while it is
     * 0.
     */
    public int imageWidth = 0;

    public ArticleBeforeAfterWidget(Context context, int boundedWidth, ArticleBeforeAfterPOJO pojo, boolean allowFallback) {
        super(context, boundedWidth, 0);

        // Both fields are stored before initViews, which reads them.
        this.pojo = pojo;
        this.allowFallback = allowFallback;

        initViews();
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void initViews() {
        View widget = LayoutInflater.from(getContext()).inflate(R.layout.widget_before_after, this, true);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.thumb_background));
        setOrientation(LinearLayout.VERTICAL);

        ImageView arrows = widget.findViewById(R.id.widget_before_after_arrows);
        ImageView firstImage = widget.findViewById(R.id.widget_before_after_first);
        ImageView secondImage = widget.findViewById(R.id.widget_before_after_second);

        slidingFrame = findViewById(R.id.widget_before_after_sliding_frame);

        final boolean useHd = ScreenInsets.useHdThumbs(getContext());

        // The smaller of screen width and bounded width. For example, with a screen of 1080 and a
        // bound of 800 it is 800, so the frame starts at 400.
        imageWidth = Math.min(ScreenInsets.getInstance(getContext()).getWidth(), getBoundedWidth());

        // The cast requires the frame's params to be ConstraintLayout params.
        ConstraintLayout.MarginLayoutParams params = (ConstraintLayout.LayoutParams) slidingFrame.getLayoutParams();
        params.width = imageWidth / 2;
        slidingFrame.setLayoutParams(params);

        arrows.setOnTouchListener(this);

        ViewGroup.LayoutParams imageLayoutParams = firstImage.getLayoutParams();
        imageLayoutParams.width = imageWidth;
        firstImage.setLayoutParams(imageLayoutParams);

        imageLayoutParams = secondImage.getLayoutParams();
        imageLayoutParams.width = imageWidth;
        secondImage.setLayoutParams(imageLayoutParams);

        int width = imageWidth;
        int size = ScreenInsets.getInstance(getContext()).getWidthOrMinSide(false);

        // Without HD the requested width is halved, so 800 becomes 400. The fallback URL uses size
        // / 2 either way.
        if (!useHd) {
            width /= 2;
        }

        // The "after" URL goes to firstImage and the "before" URL to secondImage.
        loadImage(firstImage, PhotoUtils.INSTANCE.applyAspectRatio(pojo.getAfterUrl(), width, PhotoUtils.AspectRatio.AR_FREE), PhotoUtils.INSTANCE.applyAspectRatio(pojo.getAfterUrl(), size / 2, PhotoUtils.AspectRatio.AR_FREE));
        loadImage(secondImage, PhotoUtils.INSTANCE.applyAspectRatio(pojo.getBeforeUrl(), width, PhotoUtils.AspectRatio.AR_FREE), PhotoUtils.INSTANCE.applyAspectRatio(pojo.getBeforeUrl(), size / 2, PhotoUtils.AspectRatio.AR_FREE));

        // The description and the bottom separator are made visible only when alt text exists.
        // Otherwise they keep their inflated visibility.
        if (TextFormatter.INSTANCE.hasText(pojo.getAlt())) {
            TextView textView = widget.findViewById(R.id.widget_before_after_description);
            textView.setText(pojo.getAlt());
            textView.setVisibility(View.VISIBLE);

            widget.findViewById(R.id.widget_before_after_separator_bottom).setVisibility(VISIBLE);
        }
    }

    public final void loadImage(final ImageView imageView, final String url, final String fallbackUrl) {
        ImageCacheManager.getInstance(getContext()).getMemoryLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate callback without a bitmap only means the image is not cached yet,
                // so the listener waits for the later one.
                if (isImmediate && response.getBitmap() == null)
                    return;

                if (response.getBitmap() != null) {
                    setBitmap(ArticleBeforeAfterWidget.this, response.getBitmap(), imageView);
                } else {
                    // A late missing bitmap and an error both lead to the fallback, and only when
                    // allowFallback is set.
                    if (isFallbackAllowed(ArticleBeforeAfterWidget.this)) {
                        loadFallback(ArticleBeforeAfterWidget.this, imageView, fallbackUrl);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (isFallbackAllowed(ArticleBeforeAfterWidget.this)) {
                    loadFallback(ArticleBeforeAfterWidget.this, imageView, fallbackUrl);
                }
            }
        });
    }

    public static boolean isFallbackAllowed(ArticleBeforeAfterWidget widget) {
        return widget.allowFallback;
    }

    public static void loadFallback(ArticleBeforeAfterWidget widget, ImageView imageView, String url) {
        widget.loadImageDirect(imageView, url);
    }

    /**
     * A single disk-loader attempt. Errors are dropped and the image stays as it was.
     */
    public final void loadImageDirect(final ImageView imageView, final String url) {
        ImageCacheManager.getInstance(getContext()).getDiskLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (isImmediate && response.getBitmap() == null)
                    return;

                if (response.getBitmap() != null) {
                    setBitmap(ArticleBeforeAfterWidget.this, response.getBitmap(), imageView);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // ignore error
            }
        });
    }

    public static void setBitmap(ArticleBeforeAfterWidget widget, final Bitmap bitmap, final ImageView imageView) {
        widget.showScaled(bitmap, imageView);
    }

    public final void showScaled(final Bitmap bitmap, final ImageView imageView) {
        // The ratio is width over height. For example, imageWidth 800 with ratio 1.6 gives 800 x
        // 500. If either value is not positive, the bitmap is shown unscaled.
        if (imageWidth > 0 && pojo.getRatio() > 0) {
            imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, imageWidth, (int) (imageWidth / pojo.getRatio()), true));
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parents from taking over the drag, such as a scrolling container reading
                // it as a scroll.
                requestDisallowInterceptTouchEvent(true);

                return true;
            case MotionEvent.ACTION_MOVE:
                // Raw screen X is moved into the parent's coordinates, the same as this view's left
                // and right.
                int[] parentOnScreen = new int[2];
                ((View) getParent()).getLocationOnScreen(parentOnScreen);
                float x = event.getRawX() - parentOnScreen[0];

                int left = getLeft();
                int right = getRight();
                // Half the handle's width, so the handle centre stays at least that far inside the
                // widget's edges.
                int arrowsMin = v.getMeasuredWidth() / 2;

                // For example, with left 0, right 800 and a 60px handle, x is kept between 30 and
                // 770, so the frame width stays in that range.
                if (x >= right - arrowsMin) {
                    x = right - arrowsMin;
                } else if (x <= left + arrowsMin) {
                    x = left + arrowsMin;
                }

                ViewGroup.LayoutParams params = slidingFrame.getLayoutParams();
                // Measured from the widget's left edge, because x and left share the parent's
                // coordinates.
                params.width = (int) (x - left);

                slidingFrame.setLayoutParams(params);

                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Lets parents intercept again once the gesture ends or is cancelled.
                requestDisallowInterceptTouchEvent(false);

                return true;
        }

        // Every event reaching the arrows is consumed, including ones not listed above.
        return true;
    }
}
