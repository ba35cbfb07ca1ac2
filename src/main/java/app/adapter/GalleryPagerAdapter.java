/*
 * Feeds a ViewPager with one zoomable PhotoView page per photo, taking pages from two SparseArrays
 * placed end to end: low positions come from the first array and the rest from the second. The
 * constructor fixes one request width for the whole adapter from the maximum texture size, and
 * halves it when neither the HD-thumbs setting nor Wi-Fi is on. Each page asks for its photo URL
 * rewritten to that width through the shared memory ImageLoader, and shows a filler drawable until
 * a bitmap arrives or the request fails.
 */
package app.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import app.imageloader.ImageCacheManager;
import app.util2.ConnectivityHelper;
import app.util2.PhotoUtils;
import app.util2.ScreenInsets;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.GalleryActivity;
import pl.pelbetro.mobile.model.pojo.article.ArticlePhotoPOJO;

import uk.co.senab.photoview.PhotoView;

public class GalleryPagerAdapter extends PagerAdapter {

    /**
     * Array sizes are captured once at construction, so getCount and the second-array offset do
     * not follow later changes to either SparseArray.
     */
    public final int firstCount;
    public final int secondCount;

    public final SparseArray<ArticlePhotoPOJO> firstPhotos;
    public final SparseArray<ArticlePhotoPOJO> secondPhotos;

    /**
     * Pixel width passed to applyAspectRatio for every page. For example, a maximum texture size
     * of 4096 gives 2048 on mobile data without HD thumbs, and 4096 otherwise.
     */
    public final int imageWidth;

    public final ImageCacheManager imageCacheManager;
    /**
     * The gallery activity receives taps from every page.
     */
    public final uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener activity;

    public GalleryPagerAdapter(GalleryActivity galleryActivity, SparseArray<ArticlePhotoPOJO> firstPhotos, SparseArray<ArticlePhotoPOJO> secondPhotos) {
        this.firstPhotos = firstPhotos;
        this.secondPhotos = secondPhotos;
        imageCacheManager = ImageCacheManager.getInstance(galleryActivity);
        activity = galleryActivity;

        firstCount = firstPhotos.size();
        secondCount = secondPhotos.size();

        int width;

        // Lower quality is chosen only when both HD thumbs (default false) and Wi-Fi are off.
        boolean HQ = ScreenInsets.useHdThumbsOrDefault(galleryActivity, false);
        boolean wifiUsed = ConnectivityHelper.INSTANCE.isWifi(galleryActivity);
        final boolean lowerQuality = !(HQ || wifiUsed);
        final int textureMaxDimForScreen = PhotoUtils.INSTANCE.queryMaxTextureSize();

        if (lowerQuality) {
            width = textureMaxDimForScreen / 2;
        } else {
            width = textureMaxDimForScreen;
        }

        imageWidth = width;
    }

    @Override
    public int getCount() {
        return firstCount + secondCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object returned by instantiateItem is the PhotoView itself, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        return createPage(container, position);
    }

    public final View createPage(ViewGroup container, int position) {
        final PhotoView img = new PhotoView(container.getContext());
        img.setImageResource(R.color.black);

        img.setOnViewTapListener(activity);

        final ArticlePhotoPOJO photo;

        // Positions map through valueAt, so pages follow the arrays' index order, not their keys.
        // With 3 photos in the first array, position 4 reads secondPhotos.valueAt(1).
        if (position < firstPhotos.size()) {
            photo = firstPhotos.valueAt(position);
        } else {
            photo = secondPhotos.valueAt(position - firstCount);
        }

        String url = photo.getUrl();
        url = PhotoUtils.INSTANCE.applyAspectRatio(url, imageWidth, PhotoUtils.AspectRatio.AR_FREE);

        loadThumbnail(url, img);

        // The pager expects instantiateItem to add the page itself. The returned view is the
        // object that isViewFromObject later matches.
        container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return img;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    public final void loadThumbnail(final String url, final PhotoView photoView) {
        photoView.setImageResource(R.drawable.thumb_filler_4x3);
        // The requested URL is stored under the filler resource id as a tag key, so the callback
        // can tell whether this view still expects this URL.
        photoView.setTag(R.drawable.thumb_filler_4x3, url);

        final ImageLoader loader = ImageCacheManager.getInstance(photoView.getContext()).getMemoryLoader();
        loader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley calls back immediately with a null bitmap on a cache miss. Returning here
                // keeps the filler until the real response arrives.
                if (isImmediate && response.getBitmap() == null) return;

                String tag = (String) photoView.getTag(R.drawable.thumb_filler_4x3);
                // If loadThumbnail has since been called on this view with another URL, this
                // response is dropped.
                if (tag != null && !tag.equals(url)) return;

                if (response.getBitmap() != null) {
                    photoView.setImageBitmap(response.getBitmap());
                } else {
                    photoView.setImageResource(R.drawable.thumb_filler_4x3);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the filler drawable stays on the page rather than a blank view.
                photoView.setImageResource(R.drawable.thumb_filler_4x3);
            }
        });
    }
}
