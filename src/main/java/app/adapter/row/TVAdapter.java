/*
 * Binds TV news rows, parsed by TVNewsDAO, to preview cards with a title and comment count, a
 * photo, an optional sponsored label and, when allowed, a video preview in an ExoPlayer
 * PlayerView. Video is allowed only when updateVideoDisabled finds HD thumbs on, no low-memory
 * device, data saver off and API level N or higher. The adapter registers itself as a
 * shared-preference listener and recomputes this when "pref_hd_thumbs" changes. Playback positions
 * are saved per preview URL when a holder detaches and taken back when that URL is bound again;
 * release pauses the bound players and unregisters the listener.
 */
package app.adapter.row;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.ui.PlayerView;

import java.util.HashMap;

import app.animation.FabAnimations;
import app.assist.ViewEventListener;
import app.ui.holder.BaseViewHolder;
import app.ui.holder.TvPreviewViewHolder;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils.ImageLoadRequest;
import pl.pelbetro.mobile.model.db.dao.widget.TVNewsDAO;
import pl.pelbetro.mobile.model.pojo.widget.TVNewsPOJO;

public class TVAdapter extends BoundCursorAdapter<TvPreviewViewHolder> implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	
	/**
	 * Keyed by video preview URL; an entry is put on detach and removed on the next bind of that
	 * URL with video enabled, so each saved position is used at most once.
	 */
	public HashMap<String, Position>positions = new HashMap<>();
	
	/**
	 * Set at construction and on each pref_hd_thumbs change; other inputs such as data saver are
	 * read only at those times.
	 */
	public boolean    videoDisabled;
	
	public TVAdapter(final Context context, final Cursor c, final RecyclerView parent,
		final ViewEventListener callback) {
		
		super(context, parent, c, callback);
		// Paired with the unregister call in release.
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
		updateVideoDisabled();
	}
	
	@Override
	public String getIdColumnName() {
		return "_id";
	}
	
	@Override
	public ViewGroup.MarginLayoutParams createLayoutParams(Context context) {
		
		// Sizing uses the 0.5625 ratio with a factor of 2.5, 2 or 1.4 chosen by the same two
		// isTablet checks as the other row adapters.
		return RecyclerAdapterUtils
			.createSizedLayoutParams(context, 0.5625f, ScreenInsets.isTablet(context, true) ? 2.5f : ScreenInsets
				.isTablet(context, false) ?
				2f : 1.4f, false);
	}
	
	
	@Override
	public boolean areItemsTheSame(
		TvPreviewViewHolder holder1, TvPreviewViewHolder holder2) {
		
		// Compares displayed state: the title with its comment count, plus whether the player is
		// shown in each holder.
		boolean itemsTheSame = TextFormatter.INSTANCE
			.isSameTextViewWithCommentsNumber(holder1.titleView, holder2.titleView) && holder1
			.playerView.getVisibility() == holder2.playerView.getVisibility();
		
		// When the comparison passes but the stored comment counts differ, holder1's title is laid
		// out again; the returned result is unchanged.
		if(itemsTheSame && holder1.titleView.getCommentsNumber() != holder2.titleView.getCommentsNumber()) {
			
			holder1.titleView.requestLayout();
		}
		
		return itemsTheSame;
		
	}
	
	
	@Override
	public boolean areContentsTheSame(Cursor c1, Cursor c2) {
		
		
		TVNewsPOJO tvNews1 = TVNewsDAO.parseCursorToPOJO(c1);
		TVNewsPOJO tvNews2 = TVNewsDAO.parseCursorToPOJO(c2);
		
		// Besides title and URL, the comment count, photo URL and author must match; a row that
		// fails to parse on either side gives false.
		return tvNews1 != null && tvNews2 != null && tvNews2.getTitle().equals(tvNews1.getTitle()) && tvNews2
			.getUrl().equals(tvNews1.getUrl()) && tvNews2.getCommentsNumber() ==
			tvNews1.getCommentsNumber() && tvNews2.getPhotoUrl().equals(tvNews1.getPhotoUrl()) && tvNews2
			.getAuthor().equals(tvNews1.getAuthor());
	}
	
	@Override
	public TvPreviewViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		
		
		// attachToRoot is false because RecyclerView attaches the item view itself.
		final View view = getInflater().inflate(R.layout.tv_horizontal_item, parent, false);
		
		return new TvPreviewViewHolder(view, getLayoutParams());
	}
	
	@Override
	public void bindViewHolder(final TvPreviewViewHolder holder, final Cursor c, final int position) {
		
		final TVNewsPOJO tvnews = c == null ? null : TVNewsDAO.parseCursorToPOJO(c);
		if(tvnews == null) {
			// The placeholder clears listeners and resets the holder but leaves the player as it
			// was.
			clearClickListeners(holder.cardView);
			
			FabAnimations.updateShimmer(holder.shimmerLayout, true, false);
			
			holder.resetPosition();
			
			return;
		}
		
		// There is no same-id early return here, so every bind sets title, listeners, player and
		// image again.
		holder.setBoundId(tvnews.getId());
		holder.titleView.setIsNew(tvnews.getIsNew());
		holder.titleView.setTextWithCommentsNumber(tvnews.getTitle(), tvnews.getCommentsNumber());
		
		setClickListeners(holder.cardView, tvnews.getUrl());
		
		final PlayerView playerView = holder.playerView;
		final String     videoPreviewUrl = tvnews.getVideoPreviewUrl();
		
		if(!videoDisabled && TextFormatter.INSTANCE.hasText(videoPreviewUrl)) {
			// Alpha is 1 only when the player's tag already holds this URL, e.g. tag and URL both
			// pointing to the same clip; a null or different tag gives 0.
			playerView.setAlpha(videoPreviewUrl.equals((String) playerView.getTag()) ? 1 : 0);
			
			playerView.setVisibility(View.VISIBLE);
			
			// The tag is read by the alpha check on the next bind and by onViewDetachedFromWindow,
			// which saves the position under it.
			playerView.setTag(videoPreviewUrl);
			
			// remove both fetches and discards the saved position; when none exists bindVideo gets
			// null and starts from zero.
			bindVideo(holder, tvnews, positions.remove(videoPreviewUrl));
			
		} else {
			playerView.setAlpha(0);
			
			playerView.setVisibility(View.GONE);
			
			// Reached when video is disabled or the preview URL has no text.
			holder.resetPlayback(false);
		}
		
		
		// Touches on the player go to the card, and the card's onTouchEvent result is returned, so
		// taps on the video reach the card's click listeners.
		holder.playerView.setOnTouchListener((v, motionEvent) -> holder.cardView.onTouchEvent(motionEvent));
		
		
		// The photo is loaded in every case, with or without video, with a placeholder drawable
		// and the progress view attached to the request.
		RecyclerAdapterUtils.loadImage(new ImageLoadRequest(tvnews.getPhotoUrl(), holder.photoView,
			holder.shimmerLayout).setPlaceholderResId(R.drawable.nonews_placeholder_selector).setInfoView(holder
			.progressView));
		
		
		// The label shows only for sponsored items with label text, and is trimmed before display.
		if(tvnews.getIsSponsored() && TextFormatter.INSTANCE.hasText(tvnews.getSponsoredLabel())) {
			
			holder.sponsoredLabel.setVisibility(View.VISIBLE);
			holder.sponsoredLabel.setText(tvnews.getSponsoredLabel().trim());
		} else {
			holder.sponsoredLabel.setVisibility(View.GONE);
		}
		
		
	}
	
	
	@Override
	public void onViewDetachedFromWindow(final TvPreviewViewHolder holder) {
		
		// Keep the playback position so the preview resumes when bound again.
		if(holder.playerView.getTag() instanceof String) {
			
			String videoPreviewUrl = (String) holder.playerView.getTag();
			
			// Position and duration are read from the holder at detach time, before the superclass
			// handling runs.
			positions.put(videoPreviewUrl, new Position(holder.getPlayerPosition(), holder.getPlayerDuration() ));
		}
		
		super.onViewDetachedFromWindow(holder);
	}
	
	@Override
	public void onViewRecycled(final TvPreviewViewHolder holder) {
		
		holder.pausePlayer(false);
		
		super.onViewRecycled(holder);
	}
	
	/**
	 * Pauses every bound holder's player with true, unlike the false used on recycle, then clears
	 * the bound set and unregisters; the cast holds because this adapter creates only
	 * TvPreviewViewHolder instances.
	 */
	public void release() {
		
		for(BaseViewHolder holder : getBoundHolders()) {
			
			((TvPreviewViewHolder) holder).pausePlayer(true);
		}
		
		clearBoundHolders();
		
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	
	public final void clearClickListeners(View view) {
		
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
	}
	
	public final void updateVideoDisabled() {
		
		boolean hdThumbs = ScreenInsets.useHdThumbs(getContext());
		boolean lowMemory = ScreenInsets.isLowMemoryDevice(getContext());
		
		// Any one condition disables video: e.g. HD thumbs on, normal memory and data saver off on
		// API 23 still gives true because 23 is below N (24).
		videoDisabled = !hdThumbs || lowMemory || ScreenInsets.isDataSaverOn(getContext())
			|| Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
		
		
	}
	
	public final void bindVideo(
		TvPreviewViewHolder holder, TVNewsPOJO tvNews, Position position) {
		
		// A missing saved position means start at 0 with duration 0.
		if(position == null) {
			position = new Position(0, 0);
		}
		
		holder.playVideo(tvNews.getVideoPreviewUrl(), tvNews.getPhotoUrl(), position.position, position.duration);
	}
	
	public final void setClickListeners(View holderView, final String url) {
		
		holderView.setOnClickListener(view -> onTVClick(url, view));
		
		holderView.setOnLongClickListener(view -> onTVLongClick(url, view));
	}
	
	private void onTVClick(String url, View view) {
		
		if(getCallback() != null) {
			getCallback().onItemTapped(view, "tv", getCategoryId(), url);
		}
	}
	
	private boolean onTVLongClick(String url, View view) {
		return getCallback() != null && getCallback().onLongPressed(view, "tv", getCategoryId(), url);
	}
	
	public boolean isVideoDisabled() {
		
		return videoDisabled;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		
		// Every other preference key is ignored.
		if(!"pref_hd_thumbs".equals(key)) {
			return;
		}
		
		updateVideoDisabled();
		
		// Rebinds every item so players are shown or hidden under the new flag.
		notifyDataSetChanged();
	}
	
	/**
	 * Mutable pair of playback position and duration, in the units the holder's getPlayerPosition
	 * and getPlayerDuration report.
	 */
	public static class Position {
		
		public long position, duration;
		
		public Position(long position, long duration) {
			this.position = position;
			this.duration = duration;
		}
	}
}
