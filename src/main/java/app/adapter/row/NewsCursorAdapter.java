/*
 * Binds rows of stored news from a Cursor into small cards that show a title, publication date,
 * comment count, sponsored flag and thumbnail. BaseCursorAdapter calls bindViewHolder for each
 * row. That method parses the row into currentNews and stores currentHolder, and the bind helpers
 * read those two fields, so they only work after bindViewHolder has set them. The thumbnail is
 * first requested at the screen-dependent size through the memory loader. On an error or an empty
 * response it falls back to the smaller URL through the disk loader. A view tag holding the last
 * requested URL lets late callbacks for recycled views be dropped.
 */
package app.adapter.row;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import app.animation.FabAnimations;
import app.imageloader.ImageCacheManager;
import app.util2.PhotoUtils;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import java.text.SimpleDateFormat;
import java.util.Locale;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.db.dao.NewsStoredDAO;
import pl.pelbetro.mobile.model.pojo.NewsPOJO;
import pl.pelbetro.mobile.widgets.article.ShimmerLayout;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;

/**
 * Cursor adapter for small stored-news rows.
 */

public class NewsCursorAdapter extends BaseCursorAdapter<NewsCursorAdapter.NewsSmallHolder> {

	/**
	 * Formats the publication date as day of month plus full month name, using Polish month names.
	 */
	public final SimpleDateFormat dateFormat;

	/**
	 * One instance is handed to every holder from onCreateViewHolder, so all rows share the
	 * imageWidth by imageHeight photo area.
	 */
	public final LinearLayout.LayoutParams layoutParams;
	/**
	 * Set once by computeImageSize in the constructor. buildImageUrl also reads imageWidth for
	 * every URL it builds.
	 */
	public int imageWidth;
	public int imageHeight;
	public AdapterView.OnItemClickListener itemClickListener = null;
	public AdapterView.OnItemLongClickListener itemLongClickListener = null;
	public ImageLoader imageLoader;
	/**
	 * Scratch state for the row being bound. Each bindViewHolder call overwrites it, and
	 * bindTitle, bindDate, bindCommentsCount and bindSponsoredFlag read it.
	 */
	public NewsPOJO currentNews;
	public NewsSmallHolder currentHolder;

	public final boolean isLargeScreen;

	public NewsCursorAdapter(final Activity context, final RecyclerView recyclerView, final Cursor cursor) {
		super(context, recyclerView, cursor);

		// The memory-cache loader serves the first attempt in loadImage; the disk loader is used
		// only by loadCachedImage.
		imageLoader = ImageCacheManager.getInstance(context).getMemoryLoader();
		// Must run before layoutParams is built, since that object takes imageWidth and
		// imageHeight.
		computeImageSize();
		layoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
		dateFormat = new SimpleDateFormat("d MMMM", Locale.forLanguageTag("pl"));

		isLargeScreen = ScreenInsets.useHdThumbs(context);
	}

	/*
	 * Cursor callbacks
	 */

	@Override
	public String getIdColumnName() {
		return BaseColumns._ID;
	}

	@Override
	public boolean areContentsTheSame(final Cursor oldCursor, final Cursor newCursor) {
		// Rows count as unchanged only when both parse and their comment count, title and photo
		// URL are equal. A change in any other field is not detected here.
		final NewsPOJO oldNews = NewsStoredDAO.parseCursorToPOJO(newCursor);
		final NewsPOJO newNews = NewsStoredDAO.parseCursorToPOJO(oldCursor);

		return oldNews != null &&
				newNews != null &&
				oldNews.getCommentsNumber() == newNews.getCommentsNumber() &&
				oldNews.getTitle().equals(newNews.getTitle()) &&
				oldNews.getPhotoUrl().equals(newNews.getPhotoUrl());
	}

	/*
	 * View Holders
	 */
	public static class NewsSmallHolder extends RecyclerView.ViewHolder {

		public final CardView cardView;
		public final FadeInNetworkImageView photoView;
		public final ShimmerLayout shimmerLayout;
		public final TextView titleView;
		public final TextView dateView;
		public final TextView commentsView;
		public final View sponsoredFlag;
		public final RelativeLayout photoLayout;

		/**
		 * Applying params to the photo layout gives every row the thumbnail area computed by the
		 * adapter.
		 */
		public NewsSmallHolder(final View itemView, final LinearLayout.LayoutParams params) {
			super(itemView);

			cardView = itemView.findViewById(R.id.small_news_cardview);
			photoLayout = itemView.findViewById(R.id.small_photo_layout);
			photoLayout.setLayoutParams(params);
			shimmerLayout = itemView.findViewById(R.id.news_small_shimmer);
			titleView = itemView.findViewById(R.id.news_small_title);
			dateView = itemView.findViewById(R.id.news_small_date);
			commentsView = itemView.findViewById(R.id.news_small_comments_number);
			photoView = itemView.findViewById(R.id.news_small_photo);
			sponsoredFlag = itemView.findViewById(R.id.news_sponsored_flag);
		}
	}

	@Override
	public void bindViewHolder(final NewsSmallHolder holder, final Cursor cursor, final int position) {
		currentHolder = holder;
		currentNews = NewsStoredDAO.parseCursorToPOJO(cursor);

		bindTitle();
		bindDate();
		bindCommentsCount();
		bindSponsoredFlag();

		// The large URL uses the full imageWidth on HD-thumb devices and half of it otherwise. The
		// small URL always uses half, so on other devices both URLs are identical.
		final String largeImageUrl = getLargeImageUrl(currentNews.getPhotoUrl());
		final String smallImageUrl = currentNews.getPhotoUrl();

		final String url = buildImageUrl(smallImageUrl, false);
		// The shimmer starts only when the large image is not in the memory cache. The 0, 0 size
		// matches the key used by the imageLoader.get call in loadImage, which passes no max size.
		if (!imageLoader.isCached(largeImageUrl, 0, 0)) {
			FabAnimations.updateShimmer(currentHolder.shimmerLayout, true, true);
		}

		loadImage(largeImageUrl, url, currentHolder.photoView, currentHolder.shimmerLayout);
		// The listeners capture this bind's position and news id.
		setItemListeners(currentHolder.cardView, position, currentNews.getId());

		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) currentHolder.cardView.getLayoutParams();
		// Only the first row gets a top margin, equal to its bottom margin. Other rows are reset
		// to 0 because their holders may be recycled from position 0.
		layoutParams.topMargin = (position == 0 ? layoutParams.bottomMargin : 0);
	}

	@Override
	public NewsSmallHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_item_small, parent, false);
		return new NewsSmallHolder(view, layoutParams);
	}

	@Override
	public boolean areItemsTheSame(final NewsSmallHolder oldHolder, final NewsSmallHolder newHolder) {
		// Rows compare equal by title text, date text and sponsored flag visibility; the comment
		// count is left out. When only the count differs, the item is kept and its comment view is
		// laid out again.
		final boolean equals = oldHolder.titleView.getText().equals(newHolder.titleView.getText()) &&
				oldHolder.sponsoredFlag.getVisibility() == newHolder.sponsoredFlag.getVisibility() &&
				oldHolder.dateView.getText().equals(newHolder.dateView.getText());

		if (equals) {
			if (!oldHolder.commentsView.getText().toString().equals(newHolder.commentsView.getText().toString())) {
				oldHolder.commentsView.requestLayout();
			}
		}

		return equals;
	}

	/*
	 * Binders
	 */

	public final void bindDate() {
		final String date = dateFormat.format(currentNews.getPublicateDate());
		currentHolder.dateView.setText(date);
	}

	public final void bindTitle() {
		final String title = currentNews.getTitle();
		currentHolder.titleView.setText(title);
	}

	public final void bindCommentsCount() {
		final int commentsCount = currentNews.getCommentsNumber();

		// A count of zero hides the view instead of showing "0".
		if (commentsCount == 0) {
			currentHolder.commentsView.setVisibility(View.GONE);
		} else {
			final String commentsText = String.valueOf(commentsCount);
			currentHolder.commentsView.setText(commentsText);
			currentHolder.commentsView.setVisibility(View.VISIBLE);
		}
	}

	public final void bindSponsoredFlag() {
		// Any non-zero sponsored value shows the flag. A non-empty label, uppercased, wins over
		// the default text. The default string is used only when the value is exactly 1; for other
		// values without a label, the text is not changed here.
		currentHolder.sponsoredFlag.setVisibility(currentNews.getSponsored() != 0 ? View.VISIBLE : View.GONE);
		if (TextFormatter.INSTANCE.hasText(currentNews.getSponsoredLabel())) {
			((TextView) currentHolder.sponsoredFlag).setText(currentNews.getSponsoredLabel().toUpperCase());
		} else if (currentNews.getSponsored() == 1) {
			((TextView) currentHolder.sponsoredFlag).setText(R.string.flag_sponsored);
		}
	}

	/*
	 * Helpers
	 */

	public final void computeImageSize() {
		// Example: a width of 1080 gives imageWidth 360 and imageHeight 240.
		imageWidth = Math.round(ScreenInsets.getInstance(getContext()).getWidthOrMinSide(false) / 3f);
		imageHeight = Math.round(imageWidth * 0.66666667f);
	}

	public final String getLargeImageUrl(final String photoUrl) {
		return buildImageUrl(photoUrl, isLargeScreen);
	}

	public final String buildImageUrl(final String photoUrl, final boolean isLargeScreen) {
		// With imageWidth 360, the requested width is 360 on HD-thumb devices and 180 otherwise.
		final int imageWidth = (isLargeScreen ? this.imageWidth : (this.imageWidth / 2));
		return PhotoUtils.INSTANCE.applyAspectRatio(photoUrl, imageWidth, PhotoUtils.AspectRatio.AR_2_3);
	}

	public static String buildSmallImageUrl(final Context context, final String photoUrl) {
		// Same formula as computeImageSize followed by buildImageUrl(url, false), for callers that
		// have no adapter. Example: 1080 gives 360, halved to 180.
		final int imageWidth = Math.round(ScreenInsets.getInstance(context).getWidthOrMinSide(false) / 3f) / 2;
		return PhotoUtils.INSTANCE.applyAspectRatio(photoUrl, imageWidth, PhotoUtils.AspectRatio.AR_2_3);
	}

	// R.drawable.placeholder is also used as the view tag key for the requested URL
	public final void loadImage(final String largeImageUrl, final String smallImageUrl, final FadeInNetworkImageView imageView, final ShimmerLayout shimmerLayout) {
		imageView.setDefaultImageResId(R.drawable.placeholder);
		imageView.setErrorImageResId(R.drawable.placeholder);
		imageView.setImageResource(R.drawable.placeholder);
		// Records the URL this view now waits for; both listeners compare against it to drop
		// results meant for an earlier binding.
		imageView.setTag(R.drawable.placeholder, largeImageUrl);

		imageLoader.get(largeImageUrl, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				// A stale error is ignored. Otherwise the small URL is tried from the disk cache.
				final String tag = (String) imageView.getTag(R.drawable.placeholder);
				if (tag != null && !tag.equals(largeImageUrl)) {
					return;
				}
				fallbackToCachedImage(NewsCursorAdapter.this, smallImageUrl, imageView, shimmerLayout);
			}

			@Override
			public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
				// Volley first calls back immediately with a null bitmap when the image is not
				// cached yet. Skipping that call keeps the placeholder and shimmer until the real
				// result arrives.
				if (isImmediate && response.getBitmap() == null) {
					return;
				}

				final String tag = (String) imageView.getTag(R.drawable.placeholder);
				if (tag != null && !tag.equals(largeImageUrl)) {
					return;
				}

				FabAnimations.updateShimmer(shimmerLayout, false, true);

				if (response.getBitmap() != null) {
					if (isImmediate) {
						// Cache hits and network results take different setters on the view.
						imageView.setImageBitmapSuper(response.getBitmap());
					} else {
						imageView.setImageBitmap(response.getBitmap());
					}

					// The bitmap is written to the disk cache only when the large and small URLs
					// match, so loadCachedImage can later find it under the small URL. The null
					// context check skips this once the adapter has no context.
					if (getContext() != null && largeImageUrl.equals(smallImageUrl)) {
						ImageCacheManager.getInstance(getContext()).getDiskCache().putBitmap(largeImageUrl, response.getBitmap());
					}
				} else {
					// A later response without a bitmap is treated like an error.
					fallbackToCachedImage(NewsCursorAdapter.this, smallImageUrl, imageView, shimmerLayout);
				}
			}
		}
		);
	}

	public static void fallbackToCachedImage(final NewsCursorAdapter adapter, final String imageUrl,
	                                          final FadeInNetworkImageView imageView,
	                                          final ShimmerLayout shimmerLayout) {
		adapter.loadCachedImage(imageUrl, imageView, shimmerLayout);
	}

	public final void loadCachedImage(final String imageUrl, final FadeInNetworkImageView imageView, final ShimmerLayout shimmerLayout) {
		// Re-tags the view with the small URL, so from now on only this fallback's callbacks are
		// accepted.
		imageView.setTag(R.drawable.placeholder, imageUrl);

		ImageCacheManager.getInstance(getContext()).getDiskLoader().get(imageUrl, new ImageLoader.ImageListener() {
				@Override
				public void onErrorResponse(final VolleyError error) {
					// An error only stops the shimmer; the placeholder set in loadImage stays.
					FabAnimations.updateShimmer(shimmerLayout, false, true);
				}

				@Override
				public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
					final String tag = (String) imageView.getTag(R.drawable.placeholder);
					if (tag != null && !tag.equals(imageUrl)) {
						return;
					}

					FabAnimations.updateShimmer(shimmerLayout, false, true);
					if (response.getBitmap() != null) {
						if (isImmediate) {
							imageView.setImageBitmapSuper(response.getBitmap());
						} else {
							imageView.setImageBitmap(response.getBitmap());
						}
					}
				}
			}
		);
	}

	/*
	 * Interaction
	 */

	public final void setItemListeners(final View view, final int position, final int newsId) {
		// The position passed on to the listeners is the one from bind time, not the holder's
		// current position.
		view.setOnClickListener(v -> dispatchItemClick(position, newsId, v));
		view.setOnLongClickListener(v -> dispatchItemLongClick(position, newsId, v));
	}

	private void dispatchItemClick(final int position, final int newsId, final View view) {
		if (itemClickListener != null) {
			// The parent is null because no AdapterView exists here, and the news id goes out as
			// the item id.
			itemClickListener.onItemClick(null, view, position, (long) newsId);
		}
	}

	private boolean dispatchItemLongClick(final int position, final int newsId, final View view) {
		itemLongClickListener.onItemLongClick(null, view, position, (long) newsId);
		// Always consumes the long click.
		return true;
	}

	public void setItemClickListener(final AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setItemLongClickListener(final AdapterView.OnItemLongClickListener listener) {
		itemLongClickListener = listener;
	}
}
