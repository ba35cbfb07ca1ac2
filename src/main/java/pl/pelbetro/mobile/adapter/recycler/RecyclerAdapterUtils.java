/*
 * Shared RecyclerView helpers: a spacing decoration, linear layout managers with slower smooth
 * scrolling, Volley image loading with placeholder and shimmer handling, a palette-derived title
 * background, and cached item sizes. loadImage first calls setImagePlaceholder, which tags the
 * view with the URL, then asks the memory ImageLoader for the bitmap. Each callback compares that
 * tag with its own URL before touching the view, so recycled views ignore stale results.
 * clearImage writes a null tag, so any result still in flight for that view is dropped. Item sizes
 * are kept in a static map shared by all callers.
 */
package pl.pelbetro.mobile.adapter.recycler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import app.animation.FabAnimations;
import app.imageloader.ImageCacheManager;
import app.util2.ScreenInsets;

import java.util.HashMap;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.widgets.article.ShimmerLayout;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;

/**
 * Helper class that contains re-usable code
 */
@SuppressWarnings("WeakerAccess")
public class RecyclerAdapterUtils {

    /**
     * Keyed by ratio, item count and orientation flag; only the width and height of a stored entry
     * are ever read.
     */
    public static final HashMap<String, LinearLayout.LayoutParams> layoutParamsCache = new HashMap<>();

    /**
     * Parameter object for the loadImage helper method
     */
    public static class ImageLoadRequest {
        /**
         * Compared with the view's tag in every callback to detect that the view has been rebound
         * to another URL.
         */
        public final String url;
        public final FadeInNetworkImageView imageView;
        /**
         * May be null; shimmer is only started when this is set.
         */
        public ShimmerLayout shimmerLayout;
        public TextView titleView = null;
        /**
         * Used for the current, default and error image, and again when a load yields no bitmap.
         */
        public int placeholderResId = R.color.placeholder_color;
        public View infoView = null;

        public ImageLoadRequest(@NonNull String url, @NonNull FadeInNetworkImageView imageView, ShimmerLayout shimmerLayout) {
            this.url = url;
            this.imageView = imageView;
            this.shimmerLayout = shimmerLayout;
        }

        /**
         * Setters return this so optional fields can be chained after the constructor.
         */
        public ImageLoadRequest setTitleView( TextView titleView ) {
            this.titleView = titleView;
            return this;
        }

        public ImageLoadRequest setPlaceholderResId( int placeholderResId ) {
            this.placeholderResId = placeholderResId;
            return this;
        }

        public ImageLoadRequest setInfoView( View infoView ) {
            this.infoView = infoView;
            return this;
        }
    }

    /**
     * Every item gets left spacing, and only the last item gets right spacing, so adjacent items
     * share one gap instead of two.
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        public final int horizontalSpacing;
        public final int verticalSpacing;
        public boolean reduceTopSpacing;


        public SpacingItemDecoration(Context context, boolean reduceTopSpacing) {
            // 8 dp converted to pixels and truncated by the cast, e.g. 16 px at density 2.0.
            this((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()), reduceTopSpacing);
        }
        public SpacingItemDecoration(int space, boolean reduceTopSpacing) {
            this(space, space, reduceTopSpacing);
        }

        public SpacingItemDecoration(int horizontalSpacing, int verticalSpacing, boolean compressTopSpacing) {
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
            this.reduceTopSpacing = compressTopSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Bottom gets the full vertical spacing and top gets it halved by integer division
            // when reduceTopSpacing is set, e.g. 15 gives top 7, bottom 15.
            outRect.top = (outRect.bottom = verticalSpacing) / (reduceTopSpacing ? 2 : 1);
            outRect.left = horizontalSpacing;
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.right = horizontalSpacing; //last item
            } else {
                outRect.right = 0;
            }
        }
    }

    public static class SmoothScrollingLinearLayoutManager extends LinearLayoutManager {

        /**
         * Kept so smoothScrollToPosition can build its scroller.
         */
        public final Context appContext;

        public SmoothScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
            this.appContext = context;
        }

        public SmoothScrollingLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            this.appContext = context;
        }

        @Override
        public boolean supportsPredictiveItemAnimations() { return false; }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(appContext){
                @Override public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // Sets the speed to 50 ms per inch of scroll; at 480 dpi that is about 0.104
                    // ms per pixel, so 1000 px takes about 104 ms.
                    return 50f / displayMetrics.densityDpi;
                }

                @Override public PointF computeScrollVectorForPosition(int targetPosition) {
                   // Delegates to the layout manager so the scroll direction respects orientation
                   // and reverseLayout.
                   return SmoothScrollingLinearLayoutManager.this.computeScrollVectorForPosition( targetPosition );
                }
            };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }

    public static class LinearLayoutAwareLayoutChildrenManager extends SmoothScrollingLinearLayoutManager {

        public LinearLayoutAwareLayoutChildrenManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public LinearLayoutAwareLayoutChildrenManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Any exception thrown during the layout pass is caught and discarded, leaving
            // whatever children were laid out before it.
            try { super.onLayoutChildren(recycler, state); } catch (Exception e) { }
        }
    }

    /**
     * A resource id of 0 is replaced by the default placeholder colour; a null url clears the tag
     * that loadImage callbacks check.
     */
    public static void setImagePlaceholder(String url, FadeInNetworkImageView imageView, int placeHolderResId) {
        if( placeHolderResId == 0 ) placeHolderResId = R.color.placeholder_color;
        imageView.setImageResource(placeHolderResId);
        imageView.setDefaultImageResId(placeHolderResId);
        imageView.setErrorImageResId(placeHolderResId);
        imageView.setTag(R.color.placeholder_color, url);
    }

    public static void loadImage(@NonNull final ImageLoadRequest request) {
        final ImageCacheManager imageCacheManager = ImageCacheManager.getInstance(request.imageView.getContext());
        final ImageLoader imageLoader = imageCacheManager.getMemoryLoader();

        // Width and height of 0 ask about the unscaled entry; shimmer starts only when that is not
        // already in memory.
        if( request.shimmerLayout != null && !imageLoader.isCached(request.url, 0, 0) ) {
            FabAnimations.updateShimmer(request.shimmerLayout, true, true);
        }

        // Must run before get, because get can call onResponse synchronously with isImmediate, and
        // the tag check needs the URL already stored.
        RecyclerAdapterUtils.setImagePlaceholder(request.url, request.imageView, request.placeholderResId);
        imageLoader.get(request.url, new ImageLoader.ImageListener() {

            @Override public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate response without a bitmap means the image is still loading;
                // returning keeps the placeholder and shimmer until the real callback.
                if( isImmediate && response.getBitmap() == null ) {
                    return;
                }
                final String tag = (String) request.imageView.getTag(R.color.placeholder_color);
                // A null tag means the view was cleared. A different URL means the view now
                // shows another item.
                if( !request.url.equals(tag) ) {
                    return;
                }
                // Stops the shimmer even when shimmerLayout is null.
                FabAnimations.updateShimmer(request.shimmerLayout, false, false);
                final Bitmap bitmap = response.getBitmap();
                if( bitmap != null ) {
                    // Cached bitmaps go through setImageBitmapSuper, network results through
                    // setImageBitmap.
                    if( isImmediate ) {
                        request.imageView.setImageBitmapSuper(bitmap);
                    } else {
                        request.imageView.setImageBitmap(bitmap);
                    }
                    if( request.titleView != null ) {
                        // Passing isImmediate makes the colour transition take 0 ms for cache
                        // hits.
                        RecyclerAdapterUtils.applyPaletteBackground(bitmap, request.titleView, isImmediate);
                    }
                    if( request.infoView != null ) {
                        request.infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A non-immediate response with no bitmap falls back to the placeholder.
                    request.imageView.setImageResource(request.placeholderResId);
                }
            }

            @Override public void onErrorResponse(VolleyError error) {
                // The same stale-view guard as onResponse, so errors for an old URL do not
                // overwrite a rebound view.
                final String tag = (String) request.imageView.getTag(R.color.placeholder_color);
                if( !request.url.equals(tag) ) {
                    return;
                }
                request.imageView.setImageResource(request.placeholderResId);
                FabAnimations.updateShimmer(request.shimmerLayout, false, false);
            }
        });
    }


    public static void applyPaletteBackground( Bitmap bitmap, TextView titleView, boolean isImmediate ) {
        fadeBackgroundFromPalette(bitmap, titleView, isImmediate);
    }

    /**
     * Palette generation runs asynchronously, and the callback applies the colour later. Swatches
     * are tried in order vibrant, dark vibrant, dark muted, muted, dominant; if none exists, the
     * background and text colour stay unchanged.
     */
    public static void fadeBackgroundFromPalette(Bitmap drawable, final TextView textView, final boolean isImmediate) {
        Palette.from(drawable).generate(palette -> {
            if( palette == null ) return;
            Palette.Swatch paletteItem = palette.getVibrantSwatch();
            if( paletteItem == null ) paletteItem = palette.getDarkVibrantSwatch();
            if( paletteItem == null ) paletteItem = palette.getDarkMutedSwatch();
            if( paletteItem == null ) paletteItem = palette.getMutedSwatch();
            if( paletteItem == null ) paletteItem = palette.getDominantSwatch();
            if( paletteItem != null ) {
                final Drawable oldBackground = textView.getBackground();

                // Cross-fades from the current background, or transparent when there is none, to
                // the swatch colour; a repeated call wraps the previous TransitionDrawable as its
                // first layer.
                TransitionDrawable transitionDrawable = new TransitionDrawable( new Drawable[]{ (oldBackground == null ? new ColorDrawable( Color.TRANSPARENT ) : oldBackground), new ColorDrawable( paletteItem.getRgb() ) } );
                transitionDrawable.setCrossFadeEnabled(true);

                // Padding is saved because setBackground can replace it with the new drawable's
                // padding; it is restored right after.
                int paddingLeft = textView.getPaddingLeft();
                int paddingRight = textView.getPaddingRight();
                int paddingTop = textView.getPaddingTop();
                int paddingBottom = textView.getPaddingBottom();

                textView.setBackground(transitionDrawable);

                textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                int duration = isImmediate ? 0 : 200;
                transitionDrawable.startTransition( duration );

                // Text is set to white whatever the swatch colour.
                textView.setTextColor(Color.WHITE);
            }
        });
    }

    /**
     * Clears to the default placeholder and a null tag, so pending callbacks for the old URL fail
     * their equals check.
     */
    public static void clearImage(FadeInNetworkImageView imageView) {
        clearImageWithPlaceholder(imageView, 0);
    }

    public static void clearImageWithPlaceholder(FadeInNetworkImageView imageView, int placeholderResId) {
        RecyclerAdapterUtils.setImagePlaceholder(null, imageView, placeholderResId);
    }

    /**
     * Width is the screen width, or its smaller side, divided by the item count, and height is
     * width times the ratio. Example: 1080 / 2.5 = 432 wide, times 0.75 = 324 high.
     */
    public static RelativeLayout.LayoutParams createSizedLayoutParams(@NonNull Context context, float heightToWidthRatio, float numberOfItemsOnVerticalScreen, boolean fullscreenPortraitSize) {

        ScreenInsets insets = ScreenInsets.getInstance(context);

        // The last key part is always true unless fullscreenPortraitSize is set, so orientation
        // only splits the cache for fullscreen sizing, e.g. "0.75_2.5_true".
        String key = heightToWidthRatio + "_" + numberOfItemsOnVerticalScreen + "_" + (!fullscreenPortraitSize || ScreenInsets.isPortrait(context));
        if( layoutParamsCache.get(key) != null ) {
            // A new instance is returned on each call so callers can change it without altering
            // the cached entry.
            return new RelativeLayout.LayoutParams(layoutParamsCache.get(key).width, layoutParamsCache.get(key).height );
        }

        // A count of 0 divides to float infinity, which Math.round clamps to Integer.MAX_VALUE.
        final int itemWidth = Math.round(insets.getWidthOrMinSide(fullscreenPortraitSize) / numberOfItemsOnVerticalScreen);
        final int itemHeight = Math.round(itemWidth * heightToWidthRatio);

        layoutParamsCache.put(key, new LinearLayout.LayoutParams(itemWidth, itemHeight));

        return new RelativeLayout.LayoutParams(itemWidth, itemHeight);
    }
}
