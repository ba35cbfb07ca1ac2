/*
 * Shows news rows from a cursor, always with a loading footer as the last row and eight
 * placeholder rows while there is no cursor. Rows use the large-image layout only when
 * setOrientation has passed portrait, and the small layout otherwise. calculateSizes turns the
 * screen width into image sizes, which set both the photo containers and the thumbnail URL width.
 * Binding either of the last two positions while online asks the LoadMoreListener for more data.
 * Network callbacks keep the connected flag and the footer's progress or error state in step, and
 * taps go to AdapterView-style listeners with the news id.
 */
package app.adapter.row;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.animation.FabAnimations;
import app.util2.ConnectivityHelper;
import app.util2.PhotoUtils;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.model.db.dao.NewsDAO;
import pl.pelbetro.mobile.model.db.dao.NewsReadDAO;
import pl.pelbetro.mobile.model.pojo.NewsPOJO;
import pl.pelbetro.mobile.widgets.article.ShimmerLayout;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;
import pl.pelbetro.mobile.widgets.textview.EllipsizingTextView;
import pl.pelbetro.mobile.widgets.textview.HighlightEmptyStringTextView;

public class NewsListAdapter extends BaseCursorAdapter<NewsListAdapter.NewsViewHolder>
		implements ConnectivityHelper.NetworkChangeListener
{
	public final LayoutInflater inflater;
	public final LinearLayout.LayoutParams smallLayoutParams;
	public final LinearLayout.LayoutParams bigLayoutParams;
	public final boolean isTablet;

	/**
	 * This is static, so every instance shares it and each constructor overwrites it; it serves as
	 * placeholder title text.
	 */
	public static String loremIpsum;
	public SimpleDateFormat dateFormat;
	/**
	 * Starts at 0, which is not ORIENTATION_PORTRAIT, so rows use the small layout until
	 * setOrientation passes portrait.
	 */
	public int orientation = 0;
	/**
	 * Last known network state; the network callbacks compare it with a fresh check.
	 */
	public boolean connected;
	public int footerPadding = 0;
	/**
	 * When false, the footer hides both its progress and its error view.
	 */
	public boolean hasMore = true;

	public AdapterView.OnItemClickListener itemClickListener = null;
	public AdapterView.OnItemLongClickListener itemLongClickListener = null;

	public LoadMoreListener loadMoreListener = null;

	// Thumb sizes
	public int smallImageWidth;
	/**
	 * Thumbnail sizes in pixels, filled in by calculateSizes.
	 */
	public int smallImageHeight;
	public int bigImageWidth;
	public int bigImageHeight;

	/////////////////////////////////////////////////////////////
	// Constructors
	/////////////////////////////////////////////////////////////

	public NewsListAdapter(final Activity activity, RecyclerView recyclerView, Cursor cursor) {
		super(activity, recyclerView, cursor);
		this.inflater = LayoutInflater.from(activity);
		// The sizes must be computed before the two layout params below are built from them.
		calculateSizes();
		smallLayoutParams = new LinearLayout.LayoutParams(smallImageWidth, smallImageHeight);
		bigLayoutParams = new LinearLayout.LayoutParams(bigImageWidth, bigImageHeight);
		loremIpsum = activity.getResources().getString(R.string.lorem_ipsum);
		initDateFormat();
		// When true, getThumbnailUrl requests full-width thumbnails instead of half-width ones.
		isTablet = ScreenInsets.useHdThumbs(activity);
		connected = isConnected();
		// Eight placeholder rows, which getItemCount turns into nine with the footer.
		setEmptyItemCount(8);
	}

	/////////////////////////////////////////////////////////////
	// Misc
	/////////////////////////////////////////////////////////////

	@Override
	public int getItemViewType(int position) {
		// The last position is always the footer (type 2). Other rows use type 1 in portrait
		// orientation, else type 0.
		if (position == getItemCount() - 1) return 2;
		else return orientation != Configuration.ORIENTATION_PORTRAIT ? 0 : 1;
	}

	@Override
	public String getIdColumnName() {
		return "_id";
	}

	@Override
	public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		NewsViewHolder holder;
		if (viewType == 0) { // Single-column view (small image)
			View view = inflater.inflate(R.layout.news_list_item_small, parent, false);
			holder = new NewsViewHolder(view, viewType, smallLayoutParams);
		} else if (viewType == 1) { // Single-column view (large image)
			View view = inflater.inflate(R.layout.news_list_item_big, parent, false);
			holder = new NewsViewHolder(view, viewType, bigLayoutParams);
		} else { // Footer view with progressbar etc.
			View view = inflater.inflate(R.layout.list_loading_footer, parent, false);
			// The footer has no photo container, so it gets no layout params.
			holder = new NewsViewHolder(view, viewType, null);
		}
		return holder;
	}

	/**
	 * Bind view holder to position and load image.
	 *
	 * @param holder   view holder
	 * @param cursor   data cursor
	 * @param position item position
	 */
	@Override
	public void bindViewHolder(NewsViewHolder holder, Cursor cursor, final int position) {
		// Both the last data row and the footer trigger this, and it fires on every such bind. For
		// example, with 20 rows (count 21), binding position 19 or 20 calls onLoadMore.
		if (position >= getItemCount() - 2 && loadMoreListener != null && connected) loadMoreListener.onLoadMore();
		if (position == getItemCount() - 1) { // Handle footer view
			// The footer goes blank when there is nothing more to load or the count, footer
			// included, has reached 500.
			if (!hasMore || getItemCount() >= 500) {
				holder.loadMoreProgress.setVisibility(View.GONE);
				holder.loadMoreError.setVisibility(View.GONE);
			} else {
				// Shows progress while online and error text while offline; INVISIBLE keeps the
				// footer height steady when they swap.
				holder.loadMoreProgress.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
				holder.loadMoreError.setVisibility(connected ? View.INVISIBLE : View.VISIBLE);
				// The bottom padding becomes the top padding plus footerPadding; for example, top
				// 16 and footerPadding 48 gives a bottom of 64.
				holder.itemView.setPadding(holder.itemView.getPaddingLeft(),
						holder.itemView.getPaddingTop(), holder.itemView.getPaddingRight(),
						holder.itemView.getPaddingTop() + footerPadding);
			}
			return;
		}
		// Set top margin for first item scroll
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.cardView.getLayoutParams();
		// Only the first card gets a top margin, equal to its bottom margin, so the space above it
		// matches the gaps between cards. Recycled holders at other positions are reset to 0.
		layoutParams.topMargin = position == 0 ? layoutParams.bottomMargin : 0;
		// Get image url and load or set text
		NewsPOJO news = cursor == null ? null : NewsDAO.parseCursorToPOJO(cursor);
		// Covers a null cursor (placeholder mode) and a row that fails to parse; both draw a
		// shimmering placeholder.
		if (news == null) {
			// Show empty text
			clearClickListeners(holder.cardView);
            FabAnimations.updateShimmer(holder.shimmerLayout, true, true);
			holder.showPlaceholder(dateFormat, loremIpsum);
			return;
		}

		// Show text
		holder.titleView.applyHighlight(false, false).setText(news.getTitle());
		holder.dateView.applyHighlight(false, false).setText(dateFormat.format(news.getPublicateDate()));

		int commentsCount = news.getCommentsNumber();
		if (commentsCount == 0) {
			holder.commentsView.setVisibility(View.GONE);
		} else {
			holder.commentsView.setText(String.valueOf(commentsCount));
			holder.commentsView.setVisibility(View.VISIBLE);
		}
		holder.sponsoredFlag.setVisibility(news.getSponsored() != 0 ? View.VISIBLE : View.GONE);
		// A custom label takes priority and is upper-cased; without one, only a sponsored value of
		// 1 gets the default flag text.
		if (TextFormatter.INSTANCE.hasText(news.getSponsoredLabel())) {
			((TextView) holder.sponsoredFlag).setText(news.getSponsoredLabel().toUpperCase());
		} else if (news.getSponsored() == 1) {
			((TextView) holder.sponsoredFlag).setText(R.string.flag_sponsored);
		}
		holder.newBadge.setVisibility(news.isNew() != 0 ? View.VISIBLE : View.GONE);

		// The read state is looked up through the content resolver on every bind.
		boolean isNewsRead = NewsReadDAO.Companion.getNewsById(getContext().getContentResolver(), news.getId());
		if (isNewsRead) {
			holder.titleView.setTextColor(getContext().getResources().getColor(R.color.news_read_text));
			holder.dateView.setTextColor(getContext().getResources().getColor(R.color.news_read_text));
			// The bubble tint is touched only on API 23 and up, the same range in which
			// defaultCommentsTint is captured.
			if (Build.VERSION.SDK_INT >= 23) {
				holder.commentsView.setBackgroundTintList(getContext().getColorStateList(R.color.news_read_text));
			}
		} else if (Build.VERSION.SDK_INT >= 23) {
			// Title and date got their layout colours back from applyHighlight above.
			holder.commentsView.setBackgroundTintList(holder.defaultCommentsTint);
		}

		// Only the large layout has a shadow view; it stays null in small holders.
		if (holder.photoShadow != null) holder.photoShadow.setVisibility(View.VISIBLE);
		// Type 1 rows request the large thumbnail.
		String url = getThumbnailUrl(news, getItemViewType(position) == 1);

		// Load image
		RecyclerAdapterUtils.ImageLoadRequest request = new RecyclerAdapterUtils.ImageLoadRequest(url, holder.photoView, holder.shimmerLayout);
		RecyclerAdapterUtils.loadImage(request);

		// Set click listeners on view and cover overlay
		setItemClickListeners(holder.cardView, position, news.getId());
	}

	/**
	 * Add 1 item to get space for progressbar/loading error ui.
	 *
	 * @return number of items in cursor + possible 'progress footer' item
	 */
	@Override
	public int getItemCount() {
		int itemCount = super.getItemCount();
		// The footer is added only when there are rows: 8 placeholders give 9, and an empty list
		// stays at 0. Any itemLimit cap is applied before the footer is added.
		return itemCount > 0 ? itemCount + 1 : 0;
	}

	public void setFooterPadding(int footerPadding) {
		this.footerPadding = footerPadding;
	}

	public void updateLoadingFooter() {
		boolean connected = isConnected();
		// The footer is notified only when the state has flipped and rows exist, and the full
		// refresh then rebinds everything either way. The new state is stored last, so the
		// comparison uses the previous value.
		if (connected != this.connected && getCursor() != null && getItemCount() > 0) {
			notifyItemChanged(getItemCount() - 1);
		}
		notifyDataSetChanged();
		this.connected = connected;
	}

	public final void clearClickListeners(final View view) {
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
	}

	public final void setItemClickListeners(final View view, final int position, final int newsId) {
		view.setOnClickListener(v -> onItemClick(position, newsId, v));
		view.setOnLongClickListener(v -> onItemLongClick(position, newsId, v));
	}

	@Override
	public void onConnected() {
		boolean isConnected = isConnected();
		// Only a change from offline to online refreshes anything: just the footer when a cursor
		// and rows exist, otherwise the whole list. In all other cases the flag simply takes the
		// freshly checked state.
		if (isConnected && !connected) {
			this.connected = true;
			if (getCursor() != null && getItemCount() > 0) {
				notifyItemChanged(getItemCount() - 1);
			} else notifyDataSetChanged();
		} else {
			this.connected = isConnected;
		}
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	@Override
	public void onDisconnected() {
		boolean isConnected = isConnected();
		// Mirrors onConnected: only a change from online to offline refreshes the footer or the
		// list.
		if (!isConnected && connected) {
			this.connected = false;
			if (getCursor() != null && getItemCount() > 0) {
				notifyItemChanged(getItemCount() - 1);
			} else notifyDataSetChanged();
		} else {
			this.connected = isConnected;
		}
	}

	@Override
	public boolean isConnected() {
		// Queries connectivity afresh on every call instead of reading the stored flag.
		return ConnectivityHelper.NetworkChangeListener.isOnline(getContext());
	}

	public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
		// Recomputes the sizes that getThumbnailUrl reads; getItemViewType uses the new
		// orientation from then on.
		calculateSizes();
	}

	public void initDateFormat() {
		Locale locale = Locale.forLanguageTag("pl");
		if (locale == null) locale = Locale.getDefault();
		// Formats the day number followed by the full month name, in Polish.
		dateFormat = new SimpleDateFormat("d MMMM", locale);
	}

	/////////////////////////////////////////////////////////////
	// Callback interfaces
	/////////////////////////////////////////////////////////////

	public interface LoadMoreListener {
		void onLoadMore();
	}

	public void setItemListeners(AdapterView.OnItemClickListener clickListener, AdapterView.OnItemLongClickListener longClickListener) {
		itemClickListener = clickListener;
		itemLongClickListener = longClickListener;
	}

	/////////////////////////////////////////////////////////////
	// Internal data structures and methods
	/////////////////////////////////////////////////////////////

	public final String getThumbnailUrl(NewsPOJO news, boolean bigImage) {
		final PhotoUtils.AspectRatio aspectRatio;
		int width;
		if (bigImage) {
			// Devices without HD thumbs request half width; for example, bigImageWidth 1032
			// requests 516. The aspect ratios match the 1:2 and 2:3 heights set in calculateSizes.
			width = isTablet ? bigImageWidth : bigImageWidth / 2;
			aspectRatio = PhotoUtils.AspectRatio.AR_1_2;
		} else {
			width = isTablet ? smallImageWidth : smallImageWidth / 2;
			aspectRatio = PhotoUtils.AspectRatio.AR_2_3;
		}
		return PhotoUtils.INSTANCE.applyAspectRatio(news.getPhotoUrl(), width, aspectRatio);
	}

	public final void calculateSizes() {
		int screenWidth = ScreenInsets.getInstance(getContext()).getWidthOrMinSide(false);

		// Image widths
		int container_width = (int) (Math.min(getContext().getResources().getDimensionPixelSize(R.dimen.news_list_maxwidth), screenWidth) - 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
		bigImageWidth = container_width;
		// Large images fill the container at half its width in height, e.g. 1032 × 516.
		bigImageHeight = Math.round(bigImageWidth * 0.5f);

		// Small images take a third of the container at two-thirds that height, e.g. 344 × 229.
		smallImageWidth = Math.round(container_width / 3f);
		smallImageHeight = Math.round(smallImageWidth * 0.6666667f);
	}

	private void onItemClick(int position, int newsId, View view) {
		// There is no AdapterView, so null is passed and the news id takes the row-id argument.
		if (itemClickListener != null) itemClickListener.onItemClick(null, view, position, newsId);
	}

	private boolean onItemLongClick(int position, int newsId, View view) {
		return itemLongClickListener != null && itemLongClickListener.onItemLongClick(null, view, position, newsId);
	}

	/**
	 * Check if contents of two items are identical.
	 *
	 * @param newItem cursor pointing to item to check
	 * @param oldItem cursor pointing to item to check
	 * @return true if items are identical, false otherwise
	 */
	@Override
	public boolean areContentsTheSame(Cursor newItem, Cursor oldItem) {
		final NewsPOJO newNews = NewsDAO.parseCursorToPOJO(oldItem);
		final NewsPOJO oldNews = NewsDAO.parseCursorToPOJO(newItem);
		// Rows count as unchanged when the comment count, title and photo URL all match; a row
		// that fails to parse counts as changed.
		return newNews != null
				&& oldNews != null
					&& newNews.getCommentsNumber() == oldNews.getCommentsNumber()
					&& newNews.getTitle().equals(oldNews.getTitle())
					&& newNews.getPhotoUrl().equals(oldNews.getPhotoUrl())
		;
	}

	/**
	 * @param oldView view holder to compare;
	 * @param newView view holder to compare with;
	 * @return true if views are identical;
	 */
	@Override
	public boolean areItemsTheSame(NewsViewHolder oldView, NewsViewHolder newView) {
		// Compares what the two holders display: the title view, the sponsored flag's visibility
		// and the date text.
		final boolean match = TextFormatter.INSTANCE.isSameTextView(oldView.titleView, newView.titleView)
				&& oldView.sponsoredFlag.getVisibility() == newView.sponsoredFlag.getVisibility()
				&& oldView.dateView.getText().equals(newView.dateView.getText());
		// On a match with different comment text, a new layout pass is requested on the old
		// holder's comments view, and the match still stands.
		if (match && !oldView.commentsView.getText().toString().equals(newView.commentsView.getText().toString())) {
			oldView.commentsView.requestLayout();
		}
		return match;
	}

	/**
	 * Only the views of this holder's type are looked up and the rest stay null: the footer has
	 * just the progress and error views, and only the large layout has photoShadow.
	 */
	public static class NewsViewHolder extends RecyclerView.ViewHolder {
		public int viewType;
		// Layouts
		public CardView cardView;
		public RelativeLayout photoLayout;
		// Views
		public ShimmerLayout shimmerLayout;
		public EllipsizingTextView titleView;
		public HighlightEmptyStringTextView dateView;
		public TextView commentsView;
		public FadeInNetworkImageView photoView;
		public View photoShadow;
		public View sponsoredFlag;
		public ImageView newBadge;
		// Footer
		public ProgressBar loadMoreProgress;
		public TextView loadMoreError;
		// Comments bubble tint from the layout, restored for unread items
		public ColorStateList defaultCommentsTint;

		public NewsViewHolder(View itemView, int viewType, LinearLayout.LayoutParams layoutParams) {
			super(itemView);
			this.viewType = viewType;
			switch (viewType) {
				case 0: // Single-column view (small image)
					this.cardView = itemView.findViewById(R.id.small_news_cardview);
					this.photoLayout = itemView.findViewById(R.id.small_photo_layout);
					// The photo container takes the size-specific params passed in from
					// onCreateViewHolder.
					this.photoLayout.setLayoutParams(layoutParams);
					this.shimmerLayout = itemView.findViewById(R.id.news_small_shimmer);
					this.titleView = itemView.findViewById(R.id.news_small_title);
					this.newBadge = itemView.findViewById(R.id.news_small_new_badge);
					this.dateView = itemView.findViewById(R.id.news_small_date);
					this.commentsView = itemView.findViewById(R.id.news_small_comments_number);
					this.photoView = itemView.findViewById(R.id.news_small_photo);
					this.sponsoredFlag = itemView.findViewById(R.id.news_sponsored_flag);
					break;
				case 1: // Single-column view (large image)
					this.cardView = itemView.findViewById(R.id.big_news_cardview);
					this.photoLayout = itemView.findViewById(R.id.big_photo_layout);
					this.photoLayout.setLayoutParams(layoutParams);
					this.shimmerLayout = itemView.findViewById(R.id.news_big_shimmer);
					this.titleView = itemView.findViewById(R.id.news_big_title);
					this.newBadge = itemView.findViewById(R.id.news_big_new_badge);
					this.dateView = itemView.findViewById(R.id.news_big_date);
					this.commentsView = itemView.findViewById(R.id.news_big_comments_number);
					this.photoView = itemView.findViewById(R.id.news_big_photo);
					this.sponsoredFlag = itemView.findViewById(R.id.news_sponsored_flag);
					this.photoShadow = itemView.findViewById(R.id.news_big_photo_shadow);
					break;
				case 2: // Footer view with progressbar etc.
					this.loadMoreProgress = itemView.findViewById(R.id.load_more_progressbar);
					this.loadMoreError = itemView.findViewById(R.id.load_more_error_text);
					break;
			}
			// Captured once from the layout so that unread rows can restore it after a read row
			// has retinted the bubble.
			if (this.commentsView != null && Build.VERSION.SDK_INT >= 23) {
				this.defaultCommentsTint = this.commentsView.getBackgroundTintList();
			}
		}

		public void showPlaceholder(SimpleDateFormat dateFormat, String loremIpsum) {
			switch (viewType) {
				case 0:
					// Small placeholders show highlighted, truncated lorem ipsum and today's date.
					this.titleView.applyHighlight(true, false).setText(TextFormatter.INSTANCE.truncateText(this.titleView.getContext(), loremIpsum));
					this.dateView.setText(TextFormatter.INSTANCE.truncateAndHighlight(this.dateView.getContext(), dateFormat.format(new Date()), -1, false));
					this.commentsView.setVisibility(View.GONE);
					this.sponsoredFlag.setVisibility(View.GONE);
					RecyclerAdapterUtils.clearImage(this.photoView);
					break;
				case 1:
					// Large placeholders blank their text and hide the shadow; footer holders draw
					// nothing.
					this.titleView.setText("");
					this.dateView.setText("");
					this.commentsView.setVisibility(View.GONE);
					this.sponsoredFlag.setVisibility(View.GONE);
					this.photoShadow.setVisibility(View.GONE);
					RecyclerAdapterUtils.clearImage(this.photoView);
					break;
			}
		}
	}
}
