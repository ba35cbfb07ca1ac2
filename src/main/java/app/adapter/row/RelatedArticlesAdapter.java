/*
 * Shows related articles from a SparseArray as a grid of equally sized cards. Each card shows a
 * title with comment count, a sponsored flag, a thumbnail and a read or unread colour. The
 * constructor computes one shared item size from the column count and spacing. onBindViewHolder
 * then sets each card's margins by its column and row, so outer edges get horizontalSpacing and
 * the gaps between cards add up to gridSpacing. Clicks reach the listeners passed in, with the
 * article id stored as the card's tag.
 */
package app.adapter.row;

import android.content.Context;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holder.NewsRelatedViewHolder;
import app.util2.PhotoUtils;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.model.db.dao.NewsReadDAO;
import pl.pelbetro.mobile.model.pojo.article.ArticleRelatedPOJO;

public class RelatedArticlesAdapter extends RecyclerView.Adapter<NewsRelatedViewHolder> {

	/**
	 * 8dp in pixels between cards. Between columns it is split into two halves, one on each side.
	 */
	public final int gridSpacing;
	public final int horizontalSpacing;

	public final SparseArray<ArticleRelatedPOJO> items;

	public final LayoutInflater inflater;
	public final Context context;

	public final ViewGroup.MarginLayoutParams itemLayoutParams;

	public View.OnClickListener clickListener;
	public View.OnLongClickListener longClickListener;

	/**
	 * Read once in the constructor for the item size and again on every bind for margins. A later
	 * change moves margins only, not the size already computed.
	 */
	public int columnCount;
	public int textSize;

	public final boolean isLargeScreen;

	public RelatedArticlesAdapter(final Context context, final SparseArray<ArticleRelatedPOJO> items,
	                              final int columnCount, final View.OnClickListener clickListener,
	                              final View.OnLongClickListener longClickListener, final int textSize) {
		super();
		this.horizontalSpacing = context.getResources().getDimensionPixelSize(R.dimen.article_spacing_horizontal);
		this.gridSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				context.getResources().getDisplayMetrics());

		this.items = items;
		this.columnCount = columnCount;

		this.inflater = LayoutInflater.from(context);
		this.context = context;

		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
		this.textSize = textSize;

		itemLayoutParams = RecyclerAdapterUtils.createSizedLayoutParams(context, 0.66666667f, columnCount, true);
		// Each card gives up columnCount/(columnCount+1) of gridSpacing in width, and its height
		// scales by the same ratio to keep the shape. Example: width 500, 2 columns and
		// gridSpacing 24 give 500 - 16 = 484, ratio 0.968, so a height of 333 becomes 322.
		final double newCardViewWidth = (double) itemLayoutParams.width - (double) columnCount / (double) (columnCount + 1) * gridSpacing;
		final double newCardViewWidthRatio = newCardViewWidth / (double) itemLayoutParams.width;
		itemLayoutParams.width = (int) newCardViewWidth;
		itemLayoutParams.height = (int) ((double) itemLayoutParams.height * newCardViewWidthRatio);

		isLargeScreen = ScreenInsets.useHdThumbs(context);
	}

	/*
	 * Helpers
	 */

	public final String getThumbnailUrl(final ArticleRelatedPOJO news) {
		final int width = (isLargeScreen ? itemLayoutParams.width : (itemLayoutParams.width / 2));
		return PhotoUtils.INSTANCE.applyAspectRatio(news.getPhoto(), width, PhotoUtils.AspectRatio.AR_2_3);
	}

	/*
	 * Callbacks
	 */

	@Override
	public int getItemCount() {
		return items.size();
	}

	/*
	 * View Holders
	 */

	@Override
	public NewsRelatedViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View view = inflater.inflate(R.layout.news_related_grid_item, parent, false);
		return new NewsRelatedViewHolder(view, itemLayoutParams);
	}

	@Override
	public void onBindViewHolder(final NewsRelatedViewHolder holder, final int position) {
		final ArticleRelatedPOJO item = items.valueAt(position);
		// A holder already bound to this article keeps its text, colour, image, listeners and
		// margins.
		if (holder.getBoundId() == item.getArticleId()) {
			return;
		}

		holder.setBoundId(item.getArticleId());
		holder.titleView.setIsNew(item.getIsNew());
		holder.titleView.setTextWithCommentsNumber(item.getTitle(), item.getCommentsNumber());
		holder.titleView.setTextSize(textSize);

		holder.sponsoredFlag.setVisibility(item.getIsSponsored() != 0 ? View.VISIBLE : View.GONE);
		if (TextFormatter.INSTANCE.hasText(item.getSponsoredLabel())) {
			((TextView) holder.sponsoredFlag).setText(item.getSponsoredLabel().toUpperCase());
		} else if (item.getIsSponsored() == 1) {
			((TextView) holder.sponsoredFlag).setText(R.string.flag_sponsored);
		}

		NewsReadDAO.Companion companion = NewsReadDAO.Companion;
		if (companion.getNewsById(context.getContentResolver(), item.getArticleId())) {
			holder.titleView.setTextColor(context.getResources().getColor(R.color.news_read_text));
		} else {
			holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
		}

		final String imageUrl = getThumbnailUrl(item);
		final RecyclerAdapterUtils.ImageLoadRequest request = new RecyclerAdapterUtils.ImageLoadRequest(imageUrl, holder.photoView, holder.shimmerLayout);
		RecyclerAdapterUtils.loadImage(request);

		setItemListeners(holder.cardView, item.getArticleId());

		final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.cardView.getLayoutParams();
		// With 3 columns, positions 0 and 3 get horizontalSpacing on the left, positions 2 and 5
		// get it on the right, and middle cards get half gaps on both sides. With one column every
		// position takes the first branch.
		if (position % columnCount == 0) {
			layoutParams.leftMargin = horizontalSpacing;
			layoutParams.rightMargin = gridSpacing / 2;
		} else if (position % columnCount == columnCount - 1) {
			layoutParams.rightMargin = horizontalSpacing;
			layoutParams.leftMargin = gridSpacing / 2;
		} else {
			layoutParams.rightMargin = gridSpacing / 2;
			layoutParams.leftMargin = gridSpacing / 2;
		}
		layoutParams.bottomMargin = gridSpacing;
		// Only the first row gets a top margin, while every card gets a bottom margin, so rows are
		// one gap apart.
		layoutParams.topMargin = position / columnCount == 0 ? gridSpacing : 0;
	}

	public final void setItemListeners(final View cardView, final int articleId) {
		// The article id is stored as the tag so the shared listeners can identify the tapped
		// article.
		cardView.setTag(articleId);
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
