package pl.pelbetro.mobile.widgets.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * Network image view whose bitmaps fade in. Bitmaps that are at hand at once (from a cache) go
 * through setImageBitmapSuper and show without the fade. It loads an URL given with setImageUrl,
 * or shows the bitmaps set from outside.
 */
public class FadeInNetworkImageView extends NetworkImageView {
    private static final int FADE_IN_DURATION = 250;

    private boolean hasUrl = false;

    public FadeInNetworkImageView(Context context) {
        super(context);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap clears the image; there is nothing to fade.
        if (bm == null) {
            super.setImageBitmap(null);
            return;
        }
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(getResources(), bm)});
        setImageDrawable(transition);
        transition.startTransition(FADE_IN_DURATION);
    }

    public void setImageBitmapSuper(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        hasUrl = url != null;
        super.setImageUrl(url, imageLoader);
    }

    /**
     * Without an URL the network layout pass would replace a bitmap set from outside with the
     * default image, so it runs only for views loading an URL (ImageView has no layout of its
     * own).
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (hasUrl) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }
}
