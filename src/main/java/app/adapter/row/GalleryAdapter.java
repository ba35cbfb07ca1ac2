/*
 * Shows article photos from a SparseArray as a horizontal row of cards in a RecyclerView.
 * onCreateViewHolder inflates a card, and onBindViewHolder picks the photo by index, requests its
 * thumbnail through RecyclerAdapterUtils and routes the card's clicks to the listeners given to
 * the constructor. Stable ids come from photo ids, and a holder already bound to the same photo is
 * left untouched, so scrolling back does not reload its image.
 */
package app.adapter.row;

import android.content.Context;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holder.ArticleGalleryViewHolder;
import app.util2.PhotoUtils;
import app.util2.ScreenInsets;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.model.pojo.article.ArticlePhotoPOJO;

public class GalleryAdapter extends RecyclerView.Adapter<ArticleGalleryViewHolder> {

	/**
	 * Gap in pixels between neighbouring cards and above and below each card: 8dp converted with
	 * the current display density.
	 */
	public final int itemSpacing;
	/**
	 * Outer margin in pixels placed before the first card and after the last one.
	 */
	public final int spacing;

	public final SparseArray<ArticlePhotoPOJO> photos;
	public final LayoutInflater inflater;

	/**
	 * Both listeners may be null or be replaced after construction; dispatchClick and
	 * dispatchLongClick read the current value when the click happens.
	 */
	public View.OnClickListener clickListener;
	public View.OnLongClickListener longClickListener;

	public final boolean isLargeScreen;

	public GalleryAdapter(
			final Context context,
			final SparseArray<ArticlePhotoPOJO> photos,
			final View.OnClickListener clickListener,
			final View.OnLongClickListener longClickListener
	) {
		super();
		// Requires getItemId to return a distinct id for each photo.
		setHasStableIds(true);
		this.spacing = context.getResources().getDimensionPixelSize(R.dimen.article_spacing_horizontal);
		this.itemSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				context.getResources().getDisplayMetrics());

		this.photos = photos;
		this.inflater = LayoutInflater.from(context);

		this.clickListener = clickListener;
		this.longClickListener = longClickListener;

		isLargeScreen = ScreenInsets.useHdThumbs(context);
	}

	/*
	 * Utils
	 */

	public final String buildPhotoUrl(final ArticlePhotoPOJO photo, final int baseWidth) {
		// Thumbnail width: the base is halved unless the device uses HD thumbs, then scaled by the
		// photo ratio. For example, a base of 400 on a small screen gives 200, and a ratio of 1.5
		// turns that into 300 pixels.
		int photoWidth = isLargeScreen ? baseWidth : baseWidth / 2;
		photoWidth = (int) ((float) photoWidth * photo.getRatio());
		return PhotoUtils.INSTANCE.applyAspectRatio(photo.getUrl(), photoWidth, PhotoUtils.AspectRatio.AR_FREE);
	}

	/*
	 * Callbacks
	 */

	@Override
	public int getItemCount() {
		return photos.size();
	}

	@Override
	public long getItemId(final int position) {
		// valueAt indexes by position in key order, not by SparseArray key.
		return photos.valueAt(position).getId();
	}

	@Override
	public void onBindViewHolder(final ArticleGalleryViewHolder holder, final int position) {
		final ArticlePhotoPOJO photo = photos.valueAt(position);
		// A holder already showing this photo returns early, so its image request, listeners and
		// margins are not redone.
		if (holder.getBoundId() == photo.getId()) {
			return;
		}

		holder.setBoundId(photo.getId());
		holder.photoView.setFixedAspectRatio(photo.getRatio());

		// The photo view's layout height is the base; buildPhotoUrl multiplies it by the ratio to
		// get a width that matches the fixed aspect ratio.
		final String photoUrl = buildPhotoUrl(photo, holder.photoView.getLayoutParams().height);
		final RecyclerAdapterUtils.ImageLoadRequest request = new RecyclerAdapterUtils.ImageLoadRequest(photoUrl, holder.photoView, holder.shimmerLayout);
		RecyclerAdapterUtils.loadImage(request);

		setItemListeners(holder.cardView, photo);

		final ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) holder.cardView.getLayoutParams();
		// The first card gets the outer spacing on its left, and the last card gets it on its
		// right. Every other card gets only itemSpacing on its right, so neighbours are one gap
		// apart. A single card is both first and last.
		layoutParams.leftMargin = position == 0 ? spacing : 0;
		layoutParams.rightMargin = position == getItemCount() - 1 ? spacing : itemSpacing;
		layoutParams.bottomMargin = layoutParams.topMargin = itemSpacing;
	}

	/*
	 * View Holders
	 */

	@Override
	public ArticleGalleryViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View view = inflater.inflate(R.layout.article_gallery_horizontal_item, parent, false);
		return new ArticleGalleryViewHolder(view);
	}

	public final void setItemListeners(final View cardView, final ArticlePhotoPOJO photo) {
		// The photo is stored as the view tag so the shared listeners can tell which photo was
		// tapped from the view alone.
		cardView.setTag(photo);
		cardView.setOnClickListener(v -> dispatchClick(v));
		cardView.setOnLongClickListener(v -> dispatchLongClick(v));
	}

	private void dispatchClick(final View v) {
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}

	private boolean dispatchLongClick(final View v) {
		// Returns false when no long-click listener is set, so the event is not consumed.
		return longClickListener != null && longClickListener.onLongClick(v);
	}

}
