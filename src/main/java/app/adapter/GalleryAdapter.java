/*
 * Builds the list rows of an article's gallery, with videos first, then photos, then the extra
 * photos, all joined into one range of positions. The constructor sets the text size from a saved
 * font preference scaled by screen density, and picks the thumbnail width from the HD setting or a
 * Wi-Fi connection. getView binds each row through a cached ViewHolder and attaches a click
 * listener that leads to openVideo or openGallery. loadThumbnail fetches images through the shared
 * memory ImageLoader, using a URL tag on each view so recycled rows ignore stale responses.
 * setArticleId should be called before any click, because both open methods pass articleId on.
 */
package app.adapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import app.analytics.tracking.EventTracker;
import app.article.fragment.ArticleState;
import app.config.UrlRouter;
import app.imageloader.ImageCacheManager;
import app.util2.ConnectivityHelper;
import app.util2.PhotoUtils;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import androidx.preference.PreferenceManager;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.GalleryActivity;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.activity.VideoActivity;
import pl.pelbetro.mobile.model.pojo.article.ArticlePhotoPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleVideoPOJO;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;
import pl.pelbetro.mobile.widgets.imageview.ScalableAspectRatioNetworkImageView;

/**
 * @brief Adapter for ListViews which displays gallery photo/video item with additional info and
 * cloud.
 */
public class GalleryAdapter extends ArrayAdapter {

    /**
     * Stays 0 until setArticleId is called; both click paths send it to the opened screen and to
     * tracking.
     */
    public int articleId;
    /**
     * These three sizes are read once in the constructor, and getCount and getView's position
     * split use only them, so items added to the arrays later are not shown.
     */
    public final int photoCount;
    public final int videoCount;
    public final int morePhotoCount;

    /**
     * Size in sp for the description text; the author line uses 80% of it.
     */
    public int fontSize;
    /**
     * Read only in getView, and setBadgesVisible does not notify the list, so a change shows on a
     * row only when that row is bound again.
     */
    public boolean badgesVisible = true;

    public final SparseArray<ArticleVideoPOJO> videos;
    public final SparseArray<ArticlePhotoPOJO> photos;
    public final SparseArray<ArticlePhotoPOJO> morePhotos;
    public PelbetroActivity activity;
    /**
     * Either the full screen dimension or half of it, and passed as the width when building each
     * thumbnail URL.
     */
    public final int thumbWidth;

    /**
     * Constructor. Do not pass any returned value, or a reference to something (View,
     * by model), as null, because it will cause NPE.
     *
     * @param activity        Activity instance that holds the adapter
     * @param photos          Array of ArticlePhotoPOJO objects, never pass null instances
     * @param morePhotos      Array of ArticlePhotoPOJO objects, never pass null instances
     * @param videos          Array of ArticleVideoPOJO objects, never pass null instances
     */
    public GalleryAdapter(final PelbetroActivity activity, final SparseArray<ArticlePhotoPOJO> photos,
                          final SparseArray<ArticlePhotoPOJO> morePhotos, final SparseArray<ArticleVideoPOJO> videos) {
        // ArrayAdapter's own item list stays empty; getCount and getView below supply the rows
        // from the three arrays instead.
        super(activity, R.layout.gallery_card);
        setActivity(activity);

        this.videos = videos;
        this.photos = photos;
        this.morePhotos = morePhotos;
        this.photoCount = photos.size();
        this.morePhotoCount = morePhotos.size();
        this.videoCount = videos.size();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int density = displayMetrics.densityDpi;
        float scale = 1f;

        // Only these exact densities shrink the text; any other value, such as xhdpi or tvdpi,
        // keeps a scale of 1. For hdpi with the default 17, 17 × 0.8 = 13.6 is truncated to 13.
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                scale = 0.6f;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                scale = 0.7f;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                scale = 0.8f;
                break;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Uses 17 when the preference is unset, and the int cast drops the fraction.
        this.fontSize = (int) (settings.getInt("pref_font_size", 17) * scale);

        boolean showHdRemoteImg = ScreenInsets.useHdThumbsOrDefault(activity, false);
        boolean isWifiConnected = ConnectivityHelper.NetworkChangeListener.isWifiConnected(activity);

        // Full-size thumbnails are used when either the setting asks for them or Wi-Fi is
        // connected.
        showHdRemoteImg = showHdRemoteImg || isWifiConnected;

        ScreenInsets screenInsets = ScreenInsets.getInstance(activity);
        int maxDimension = screenInsets.getWidthOrMinSide(true);
        // For example, a maxDimension of 1080 gives thumbnails 540 wide when HD is off.
        thumbWidth = showHdRemoteImg ? maxDimension : maxDimension / 2;
    }

    /*
     * Callback invoked when user clicks the item.
     */
    private void onVideoClick(final int position, final ArticleVideoPOJO video, View v) {
        // position is the row index, which equals the video index because videos occupy the first
        // rows.
        openVideo(articleId, position, video);
    }

    /*
     * Callback invoked when user clicks the item.
     */
    private void onPhotoClick(final int position, final ArticlePhotoPOJO photo, View v) {
        openGallery(articleId, position, photo.getId());
    }

    /**
     * Opens the gallery. Used for photo clicks.
     *
     * @param articleId Identifier of clicked article
     * @param position  Position of photo in gallery list
     * @param photoId   Identifier of photo to display
     */
    public final void openGallery(final int articleId, final int position, final int photoId) {
        Intent galleryIntent = new Intent(getContext(), GalleryActivity.class);
        galleryIntent.putExtra("article_d", articleId);
        // Photo rows begin after the video rows, so with 2 videos, row 5 is sent as position 3.
        // For rows from morePhotos the value runs past photoCount.
        galleryIntent.putExtra("position", position - videoCount);
        // Started for a result, so the holding activity gets the outcome back, unlike the video
        // paths below.
        this.activity.startActivityForResult(galleryIntent, 897);

        // tracking
        EventTracker tracker = (EventTracker) activity.getApplication();
        // The cast throws ClassCastException unless the Application implements EventTracker.
        tracker.trackGalleryOpened(articleId, EventTracker.ArticlePlacement.ON_GALLERY_LIST, photoId);
    }

    /**
     * Opens the video in the YouTube or Facebook player, or in the video screen. Used for video clicks.
     *
     * @param articleId Identifier of clicked article
     * @param position  Position of video in gallery list
     * @param video     Video POJO model
     */
    public final void openVideo(final int articleId, final int position, final ArticleVideoPOJO video) {
        // The order of checks is a YouTube id first, then a Facebook video URL, and otherwise
        // VideoActivity. A null URL goes straight to VideoActivity with the same extras.
        if (video.getUrl() != null) {
            String id = UrlRouter.extractYoutubeId(video.getUrl());

            if (id != null)
                activity.openYouTubePlayer(id);
            else if (video.getUrl() != null && UrlRouter.isFacebookVideoUrl(video.getUrl()))
                activity.openFacebookPlayer(video.getUrl());
            else {
                Intent galleryIntent = new Intent(getContext(), VideoActivity.class);
                galleryIntent.putExtra("article_id", articleId);
                galleryIntent.putExtra("index", position);
                getContext().startActivity(galleryIntent);
            }
        }
        else{
            Intent videoIntent = new Intent(getContext(), VideoActivity.class);
            videoIntent.putExtra("article_id", articleId);
            videoIntent.putExtra("index", position);
            getContext().startActivity(videoIntent);
        }

        // tracking
        EventTracker tracker = (EventTracker) activity.getApplication();
        // Tracking runs whichever player was opened.
        tracker.trackVideoPlayed(articleId, EventTracker.ArticlePlacement.ON_GALLERY_LIST, video.getId());
    }

    public void setActivity(PelbetroActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Total row count across the three sections, in the same order that getView uses.
        return videoCount + photoCount + morePhotoCount;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The text sizes are applied only when a row is inflated, so a later change to fontSize
        // reaches only newly inflated rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.gallery_card, parent, false);
            holder = new ViewHolder();
            holder.authorView = convertView.findViewById(R.id.gallery_list_info_author);
            holder.authorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize * 0.8f);
            holder.descriptionView = convertView.findViewById(R.id.gallery_list_info_descr);
            holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            holder.thumbView = convertView.findViewById(R.id.gallery_list_foto);
            // For every bound row, loadThumbnail replaces these with the filler image.
            holder.thumbView.setDefaultImageResId(R.drawable.placeholder);
            holder.thumbView.setErrorImageResId(R.drawable.placeholder);
            holder.playIconView = convertView.findViewById(R.id.gallery_list_photo_play_icon);
            holder.separator = convertView.findViewById(R.id.gallery_list_separator);
            holder.badgeContainer = convertView.findViewById(R.id.gallery_list_badge_container);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String imageUrl = null;
        // With 2 videos, 3 photos and 4 more photos, rows 0–1 are videos, rows 2–4 read photos at
        // position − 2, and rows 5–8 read morePhotos at position − 5.
        if (position < videoCount) {
            // valueAt indexes by storage order, not by SparseArray key.
            final ArticleVideoPOJO videoItem = videos.valueAt(position);

            holder.thumbView.setFixedAspectRatio(videoItem.getRatio());
            holder.playIconView.setVisibility(View.VISIBLE);

            // trim() needs a non-null author and description, or it throws NullPointerException.
            holder.authorView.setText(Html.fromHtml(videoItem.getAuthor().trim()));
            holder.descriptionView.setText(Html.fromHtml(videoItem.getDescription().trim()));

            imageUrl = PhotoUtils.INSTANCE.applyAspectRatio(videoItem.getThumbUrl(), thumbWidth,
                    PhotoUtils.AspectRatio.AR_FREE);
            // The listener is set on every bind because a recycled view still holds the previous
            // row's listener.
            convertView.setOnClickListener((view) -> this.onVideoClick(position, videoItem, view));
            convertView.setVisibility(View.VISIBLE);
        } else {
            ArticlePhotoPOJO photoItem;

            if (position < videoCount + photoCount) {
                photoItem = photos.valueAt(position - videoCount);
            } else {
                photoItem = morePhotos.valueAt(position - (videoCount + photoCount));
            }

            holder.thumbView.setFixedAspectRatio(photoItem.getRatio());
            holder.playIconView.setVisibility(View.GONE);

            holder.authorView.setText(Html.fromHtml(photoItem.getAuthor().trim()));
            holder.descriptionView.setText(Html.fromHtml(photoItem.getAlt().trim()));

            imageUrl = PhotoUtils.INSTANCE.applyAspectRatio(photoItem.getUrl(), thumbWidth,
                    PhotoUtils.AspectRatio.AR_FREE);
            ArticlePhotoPOJO clickedPhoto = photoItem;
            convertView.setOnClickListener((view) -> this.onPhotoClick(position, clickedPhoto, view));
            convertView.setVisibility(View.VISIBLE);
        }

        // No separator under the last row.
        holder.separator.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
        loadThumbnail(imageUrl, holder.thumbView);

        boolean showTextView = false;

        // Visibility depends on the text after HTML parsing, so a string holding only markup hides
        // its view.
        showTextView = TextFormatter.INSTANCE.hasText(holder.authorView.getText().toString());
        holder.authorView.setVisibility(showTextView ? View.VISIBLE : View.GONE);

        showTextView = TextFormatter.INSTANCE.hasText(holder.descriptionView.getText().toString());
        holder.descriptionView.setVisibility(showTextView ? View.VISIBLE : View.GONE);

        // Alpha hides the badges and play icon while keeping their layout space, so rows do not
        // change size when toggled.
        holder.badgeContainer.setAlpha(badgesVisible ? 1 : 0);
        holder.playIconView.setAlpha(badgesVisible ? 1 : 0);

        return convertView;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    /**
     * Sets visibility option of badge cloud.
     *
     * @param visible True to show, false otherwise
     */
    public void setBadgesVisible(boolean visible) {
        badgesVisible = visible;
    }

    /**
     * Sets image thumbnail to the image view without using
     * {@link ScalableAspectRatioNetworkImageView#setImageUrl ImageView#setImageUrl}. The requested URL
     * is stored as the view's tag, so a response for a URL the view no longer shows is ignored.
     */
    public final void loadThumbnail(final String thumbUrl, final FadeInNetworkImageView view) {
        // Setup filler temporarily
        view.setImageResource(R.drawable.thumb_filler_4x3);
        // The filler is set as the default and error image as well, so it also covers the cases
        // that this method does not handle itself.
        view.setDefaultImageResId(R.drawable.thumb_filler_4x3);
        view.setErrorImageResId(R.drawable.thumb_filler_4x3);

        // Store image URL as tag to able to fit it later
        view.setTag(R.drawable.thumb_filler_4x3, thumbUrl);

        // The memory loader comes from the shared ImageCacheManager for the view's context.
        ImageLoader imageLoader = ImageCacheManager.getInstance(view.getContext()).getMemoryLoader();
        imageLoader.get(thumbUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate call with no bitmap means the image is not cached; the filler stays
                // until the asynchronous callback arrives.
                if (isImmediate && response.getBitmap() == null) {
                    return;
                }

                // Compares the tag set in loadThumbnail with this request's URL, so a row rebound
                // to another image drops this response.
                final String tag = (String) view.getTag(R.drawable.thumb_filler_4x3);
                if (tag != null && !tag.equals(thumbUrl))
                    return; // the view was recycled for another image

                if (response.getBitmap() != null) {
                    // A bitmap served from cache at once goes to setImageBitmapSuper, and one
                    // delivered later goes to setImageBitmap.
                    if (isImmediate) {
                        view.setImageBitmapSuper(response.getBitmap());
                    } else {
                        view.setImageBitmap(response.getBitmap());
                    }

                } else {
                    view.setImageResource(R.drawable.thumb_filler_4x3);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                {
                    // The same recycling guard as in onResponse; equals here also returns false
                    // when the tag is null.
                    if (!thumbUrl.equals(view.getTag(R.drawable.thumb_filler_4x3)))
                        return; // the view was recycled for another image
                    view.setImageResource(R.drawable.thumb_filler_4x3);
                }
            }
        });
    }

    /**
     * Callbacks for a host that receives the loaded article and its photo, extra photo and video
     * arrays, which match this adapter's constructor arguments.
     */
    public interface GalleryHost {
        public void onArticleLoaded(ArticleState article, boolean hasAnyPhoto);

        public void onGalleryLoaded(final int articleId,
                                    final int thumbRowHeight,
                                    final SparseArray<ArticlePhotoPOJO> photos,
                                    final SparseArray<ArticlePhotoPOJO> morephotos,
                                    final SparseArray<ArticleVideoPOJO> videos);
    }

    /**
     * Holds reference to layout views to not search them every time the list is scrolled.
     */
    public static class ViewHolder {
        /**
         * Each field is found once per inflated row and reused on every later bind of that view
         * through its tag.
         */
        public ScalableAspectRatioNetworkImageView thumbView;
        public ImageView playIconView;
        public TextView authorView;
        public TextView descriptionView;
        public View separator;
        public View badgeContainer;
    }
}
