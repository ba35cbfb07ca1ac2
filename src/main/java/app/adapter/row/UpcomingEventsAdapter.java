/*
 * Binds upcoming-event rows to horizontal news-style cards that show only a title and a photo.
 * Only a null cursor gives the placeholder. A row that fails to parse, or one whose id the holder
 * already shows, returns before anything changes, so the holder keeps its earlier content and
 * listeners. Other rows get their title, photo and listeners carrying the event's URL.
 */
package app.adapter.row;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.animation.FabAnimations;
import app.assist.ViewEventListener;
import app.ui.holder.HorizontalNewsViewHolder;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils.ImageLoadRequest;
import pl.pelbetro.mobile.model.db.dao.widget.UpcomingEventDAO;
import pl.pelbetro.mobile.model.pojo.widget.UpcomingEventPOJO;

/**
 * Adapter for a horizontal events row. It parses rows with UpcomingEventDAO into UpcomingEventPOJO
 * and reports taps under "upcoming_events".
 */
public class UpcomingEventsAdapter extends BoundCursorAdapter<HorizontalNewsViewHolder> {
	
	
	public UpcomingEventsAdapter(
		final Context context, final Cursor c, final RecyclerView parent,
		final ViewEventListener callback) {
		
		super(context, parent, c, callback);
		
	}
	
	
	@Override
	public String getIdColumnName() {
		
		return "_id";
	}
	
	@Override
	public ViewGroup.MarginLayoutParams createLayoutParams(Context context) {
		
		// Sizing uses the 1.3333334 ratio with a factor of 3.5, 3 or 2.3 from the two isTablet
		// checks.
		return RecyclerAdapterUtils.createSizedLayoutParams(context, 1.3333334f, ScreenInsets.isTablet(context,
			true) ?
			3.5f : ScreenInsets.isTablet(context, false) ? 3f : 2.3f, false);
	}
	
	
	@Override
	public boolean areItemsTheSame(
		HorizontalNewsViewHolder holder1, HorizontalNewsViewHolder holder2) {
		
		// Only the displayed title (with comment count) is compared, since this card shows no
		// other text.
		return TextFormatter.INSTANCE.isSameTextViewWithCommentsNumber(holder1.titleView, holder2.titleView);
	}
	
	@Override
	public boolean areContentsTheSame(Cursor c1, Cursor c2) {
		
		UpcomingEventPOJO event1 = UpcomingEventDAO.parseCursorToPOJO(c1);
		UpcomingEventPOJO event2 = UpcomingEventDAO.parseCursorToPOJO(c2);
		
		// The day is compared too, though this card does not show it, so a change of day alone
		// counts as changed content.
		return event1 != null && event2 != null && event2.getTitle().equals(event1.getTitle()) && event2
			.getUrl().equals(event1.getUrl()) && event2.getPhotoUrl().equals(event1.getPhotoUrl()) && event2
			.getDay().equals(event1.getDay());
	}
	
	@Override
	public HorizontalNewsViewHolder onCreateViewHolder(
		final ViewGroup parent, int viewType) {
		
		final View view = getInflater().inflate(R.layout.news_list_horizontal_item, parent, false);
		
		return new HorizontalNewsViewHolder(view, getLayoutParams(), true);
	}
	
	@Override
	public void bindViewHolder(final HorizontalNewsViewHolder holder, final Cursor c, final int position) {
		
		
		if(c == null) {
			
			clearClickListeners(holder.cardView);
			
			FabAnimations.updateShimmer(holder.shimmerLayout, true, false);
			holder.resetPosition();
			
			return;
		}
		
		// Parsing happens after the null check, so the parser is never given a null cursor.
		final UpcomingEventPOJO upcomingEvent = UpcomingEventDAO.parseCursorToPOJO(c);
		
		// Skipping a same-id bind avoids restarting the image load; there is no listener check
		// here, unlike SliderAdapter.
		if(upcomingEvent == null || holder.getBoundId() == upcomingEvent.getId()) {
			return;
		}
		
		holder.setBoundId(upcomingEvent.getId());
		
		String title = upcomingEvent.getTitle();
		
		// The title is set as is, with no hiding when empty.
		holder.titleView.setText(title);
		
		RecyclerAdapterUtils.loadImage(new ImageLoadRequest(upcomingEvent.getPhotoUrl(), holder.photoView,
			holder.shimmerLayout));
		
		// The listeners capture this event's URL until the card is rebound or cleared.
		setClickListeners(holder.cardView, upcomingEvent.getUrl());
		
	}
	
	public final void clearClickListeners(View view) {
		
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
	}
	
	public final void setClickListeners(View holderView, final String url) {
		
		holderView.setOnClickListener(view -> onEventClick(url, view));
		
		holderView.setOnLongClickListener(view -> onEventLongClick(url, view));
	}
	
	private void onEventClick(final String url, final View view) {
		
		// The callback is read once into a local, so the null check and the call use the same
		// value.
		final ViewEventListener callback = getCallback();
		
		if(callback != null) {
			
			callback.onItemTapped(view, "upcoming_events", getCategoryId(), url);
		}
		
	}
	
	private boolean onEventLongClick(final String url, final View view) {
		
		// Handled only when a callback exists and its onLongPressed returns true.
		return getCallback() != null && getCallback().onLongPressed(view, "upcoming_events", getCategoryId(),
			url);
	}
	
	
}
