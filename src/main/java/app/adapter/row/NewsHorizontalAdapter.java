/*
 * Binds news rows from a Cursor into horizontal cards sized as a fraction of the screen width.
 * Each card shows a title with comment count, a sponsored flag, a thumbnail and a read or unread
 * title colour. BoundCursorAdapter calls bindViewHolder for each row, and a null cursor or an
 * unparsable row turns the card into a shimmering placeholder that ignores taps. Clicks and long
 * clicks go to the adapter's callback with the article and category ids, and a click also
 * recolours the title as read.
 */
package app.adapter.row;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.animation.FabAnimations;
import app.ui.holder.SponsoredHorizontalNewsViewHolder;
import app.util2.PhotoUtils;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.model.db.dao.NewsDAO;
import pl.pelbetro.mobile.model.db.dao.NewsReadDAO;
import pl.pelbetro.mobile.model.pojo.NewsPOJO;

public class NewsHorizontalAdapter extends BoundCursorAdapter<SponsoredHorizontalNewsViewHolder> {

	public final boolean isLargeScreen;

	public NewsHorizontalAdapter(final Context context, final Cursor cursor, final RecyclerView recyclerView) {
		super(context, recyclerView, cursor, null);
		isLargeScreen = ScreenInsets.useHdThumbs(context);
	}

	/*
	 * Cursor callbacks
	 */

	@Override
	public boolean areContentsTheSame(final Cursor oldCursor, final Cursor newCursor) {
		// Rows count as unchanged only when both parse and their comment count, title and photo
		// URL are equal.
		final NewsPOJO oldNews = NewsDAO.parseCursorToPOJO(newCursor);
		final NewsPOJO newNews = NewsDAO.parseCursorToPOJO(oldCursor);

		return oldNews != null &&
				newNews != null &&
				oldNews.getCommentsNumber() == newNews.getCommentsNumber() &&
				oldNews.getTitle().equals(newNews.getTitle()) &&
				oldNews.getPhotoUrl().equals(newNews.getPhotoUrl());
	}

	@Override
	public String getIdColumnName() {
		return BaseColumns._ID;
	}

	/*
	 * Layout params
	 */

	@Override
	public ViewGroup.MarginLayoutParams createLayoutParams(final Context context) {
		return NewsHorizontalAdapter.buildLayoutParams(context);
	}

	public static ViewGroup.MarginLayoutParams buildLayoutParams(final Context context) {
		// The count argument is 3 when isTablet(context, true) holds, else 2.5 when
		// isTablet(context, false) holds, else 1.8. RelatedArticlesAdapter fills this slot with
		// its column count, so a smaller value gives wider cards.
		return RecyclerAdapterUtils.createSizedLayoutParams(context, 0.66666667f, (ScreenInsets.isTablet(context, true) ? 3f : (ScreenInsets.isTablet(context, false) ? 2.5f : 1.8f)), false);
	}

	/* 
	 * View Holders
	 */

	@Override
	public SponsoredHorizontalNewsViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View view = getInflater().inflate(R.layout.news_list_horizontal_item, parent, false);
		return new SponsoredHorizontalNewsViewHolder(view, getLayoutParams());
	}

	@Override
	public void bindViewHolder(final SponsoredHorizontalNewsViewHolder holder, final Cursor cursor, final int position) {
		final NewsPOJO news = cursor == null ? null : NewsDAO.parseCursorToPOJO(cursor);
		if (news == null) {
			// Placeholder state: listeners are removed, the shimmer is shown and the position is
			// reset, so a recycled card no longer acts as its previous article.
			clearClickListeners(holder.cardView);
			FabAnimations.updateShimmer(holder.shimmerLayout, true, false);
			holder.resetPosition();

			return;
		}

		// The new flag, title and comment count are set on every bind, even for the same id, so a
		// changed count shows without reloading the image.
		holder.titleView.setIsNew(news.getIsNew());
		holder.titleView.setTextWithCommentsNumber(news.getTitle(), news.getCommentsNumber());

		// The image, listeners, sponsored flag and read colour are refreshed only when the bound
		// id changes.
		if (holder.getBoundId() == news.getId()) {
			return;
		}

		holder.setBoundId(news.getId());

		// Uses the shared card width, halved on devices without HD thumbs. For example, a width of
		// 600 asks for 300.
		final String imageUrl = getThumbnailUrl(news, this.getLayoutParams(), isLargeScreen);
		final RecyclerAdapterUtils.ImageLoadRequest request = new RecyclerAdapterUtils.ImageLoadRequest(imageUrl, holder.photoView, holder.shimmerLayout);
		RecyclerAdapterUtils.loadImage(request);

		bindClickListeners(holder.cardView, news.getTitle(), news.getId(), news.getCategoryId(), news.getUrl());

		holder.sponsoredFlag.setVisibility(news.getSponsored() != 0 ? View.VISIBLE : View.GONE);
		if (TextFormatter.INSTANCE.hasText(news.getSponsoredLabel())) {
			((TextView) holder.sponsoredFlag).setText(news.getSponsoredLabel().toUpperCase());
		} else if (news.getSponsored() == 1) {
			((TextView) holder.sponsoredFlag).setText(R.string.flag_sponsored);
		}

		NewsReadDAO.Companion companion = NewsReadDAO.Companion;
		// The read state is looked up through the content resolver on each new bind. Read titles
		// use news_read_text, all others white.
		if (companion.getNewsById(getContext().getContentResolver(), news.getId())) {
			holder.titleView.setTextColor(getContext().getResources().getColor(R.color.news_read_text));
		} else {
			holder.titleView.setTextColor(getContext().getResources().getColor(R.color.white));
		}
	}

	public final void clearClickListeners(final View cardView) {
		cardView.setOnClickListener(null);
		cardView.setOnLongClickListener(null);
	}

	public final void bindClickListeners(final View cardView, final String title, final int id, final int categoryId,
	                                final String url) {
		cardView.setOnClickListener(view -> dispatchClick(id, categoryId, url, view));
		cardView.setOnLongClickListener(view -> dispatchLongClick(title, id, categoryId, view));
	}

	private void dispatchClick(final int articleId, final int categoryId, final String url, final View view) {
		if (getCallback() != null) {
			getCallback().onChildAction(view, articleId, categoryId, -1, url);
			// Marks the tapped card as read right away instead of waiting for a rebind. This
			// happens only when a callback exists.
			applyReadColor(view);
		}
	}

	private boolean dispatchLongClick(final String title, final int articleId, final int categoryId,
	                                  final View view) {
		// Returns false without a callback, so the long click is not consumed.
		return getCallback() != null && getCallback().onTouchAction(view, title, articleId, categoryId, -1);
	}

	public final void applyReadColor(final View cardView) {
		// Builds a holder around the tapped view only to reach its title view.
		final SponsoredHorizontalNewsViewHolder holder = new SponsoredHorizontalNewsViewHolder(cardView, getLayoutParams());
		holder.titleView.setTextColor(getContext().getResources().getColor(R.color.news_read_text));
	}

	/*
	 * Helpers
	 */

	public static String getThumbnailUrl(final NewsPOJO news, final ViewGroup.MarginLayoutParams layoutParams,
	                                      final boolean isLargeScreen) {
		final int width = (isLargeScreen ? layoutParams.width : (layoutParams.width / 2));
		return PhotoUtils.INSTANCE.applyAspectRatio(news.getPhotoUrl(), width, PhotoUtils.AspectRatio.AR_2_3);
	}

	/*
	 * Holder
	 */

	@Override
	public boolean areItemsTheSame(final SponsoredHorizontalNewsViewHolder oldHolder,
	                                    final SponsoredHorizontalNewsViewHolder newHolder) {
		// Equality rests on TextFormatter's title comparison and the sponsored flag visibility.
		// When those match but the comment counts differ, the old title view is laid out again so
		// the new count is measured.
		final boolean equals = TextFormatter.INSTANCE.isSameTextViewWithCommentsNumber(oldHolder.titleView, newHolder.titleView) &&
				oldHolder.sponsoredFlag.getVisibility() == newHolder.sponsoredFlag.getVisibility();

		if (equals) {
			if (oldHolder.titleView.getCommentsNumber() != newHolder.titleView.getCommentsNumber()) {
				oldHolder.titleView.requestLayout();
			}
		}

		return equals;
	}
}
