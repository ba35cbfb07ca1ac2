/*
 * Binds upcoming-event rows, parsed by UpcomingEventDAO, to day cards that show a month
 * abbreviation and day of month taken from the event's day string, an optional day label and a
 * photo. The day is parsed as "yyyy-MM-dd", and month names come from Polish DateFormatSymbols in
 * the color set by setDayColor. A cover over the photo shows only when the date or the label is
 * shown. Taps and long presses go to the ViewEventListener under "upcoming_events" with the
 * adapter's category id.
 */
package app.adapter.row;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.animation.FabAnimations;
import app.assist.ViewEventListener;
import app.ui.holder.UpcomingEventDayViewHolder;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils.ImageLoadRequest;
import pl.pelbetro.mobile.model.db.dao.widget.UpcomingEventDAO;
import pl.pelbetro.mobile.model.pojo.widget.UpcomingEventPOJO;

public class UpcomingDaysAdapter extends BoundCursorAdapter<UpcomingEventDayViewHolder> {
	
	public SimpleDateFormat dayFormat;
	
	public int      textColor;
	/**
	 * Indexed by Calendar.MONTH, which is zero-based, so index 0 holds January's abbreviation.
	 */
	public String[] shortMonths;
	
	public UpcomingDaysAdapter(
		final Context context, final Cursor c, final RecyclerView parent,
		final ViewEventListener callback, String dayColor) {
		
		super(context, parent, c, callback);
		
		// A non-null string that Color.parseColor cannot read throws IllegalArgumentException
		// here, failing construction.
		setDayColor(dayColor);
		
		// The same Polish locale serves the day parser and the month names.
		Locale locale = Locale.forLanguageTag("pl");
		
		dayFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
		shortMonths = new DateFormatSymbols(locale).getShortMonths();
	}
	
	@Override
	public String getIdColumnName() {
		return "_id";
	}
	
	@Override
	public ViewGroup.MarginLayoutParams createLayoutParams(Context context) {
		
		// Sizing uses the 1.3333334 ratio and a factor of 5 on tablets (isTablet with false) or 4
		// otherwise; this layout has no third size step.
		return RecyclerAdapterUtils
			.createSizedLayoutParams(context, 1.3333334f,
				ScreenInsets.isTablet(context, false) ? 5.0f : 4,
				false);
	}
	
	
	@Override
	public boolean areItemsTheSame(
		UpcomingEventDayViewHolder holder1, UpcomingEventDayViewHolder holder2) {
		
		
		// Compares every displayed part: label visibility and text, date block visibility, month
		// and day text, and cover visibility.
		return holder1.dayLabelView.getVisibility() == holder2.dayLabelView
			.getVisibility() && holder1.dayLabelView.getText().equals(holder2.dayLabelView.getText()) &&
			holder1.dateLayoutView.getVisibility() == holder2.dateLayoutView.getVisibility() && holder1
			.monthView.getText().equals(holder2.monthView.getText()) && holder1.dayOfMonthView.getText()
			.equals(holder2.dayOfMonthView.getText()) && holder1.photoCoverView.getVisibility() == holder2
			.photoCoverView.getVisibility();
		
	}
	
	
	@Override
	public boolean areContentsTheSame(Cursor c1, Cursor c2) {
		
		
		UpcomingEventPOJO event1 = UpcomingEventDAO.parseCursorToPOJO(c1);
		UpcomingEventPOJO event2 = UpcomingEventDAO.parseCursorToPOJO(c2);
		
		// A row that fails to parse on either side gives false; title, URL, photo URL and day must
		// all match.
		return event1 != null && event2 != null && event2.getTitle().equals(event1.getTitle()) && event2
			.getUrl().equals(event1.getUrl()) && event2.getPhotoUrl().equals(event1.getPhotoUrl()) && event2
			.getDay().equals(event1.getDay());
	}
	
	@Override
	public UpcomingEventDayViewHolder onCreateViewHolder(
		final ViewGroup parent, int viewType) {
		
		final View view = getInflater().inflate(R.layout.upcoming_event_day_horizontal_item, parent, false);
		
		return new UpcomingEventDayViewHolder(view, getLayoutParams());
		
	}
	
	@Override
	public void bindViewHolder(
		final UpcomingEventDayViewHolder holder, final Cursor c, final int position) {
		
		final UpcomingEventPOJO upcomingEvent = c == null ? null : UpcomingEventDAO.parseCursorToPOJO(c);
		if(upcomingEvent == null) {
			
			clearClickListeners(holder.cardView);
			
			FabAnimations.updateShimmer(holder.shimmerLayout, true, false);
			// Placeholder state: no listeners, shimmer updated and holder reset, leaving date and
			// label views as they were.
			holder.resetPosition();
			
			return;
		}
		
		holder.setBoundId(upcomingEvent.getId());
		
		boolean showDate;
		
		// Any failure, e.g. a ParseException for a malformed day or an exception for a null one,
		// lands in the catch and hides the date block.
		try {
			
			String dayString = upcomingEvent.getDay();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dayFormat.parse(dayString));
			
			// For a day in March, Calendar.MONTH is 2 and shortMonths[2] is shown; parser and
			// Calendar both use the default time zone, so the day does not shift.
			holder.monthView.setText(shortMonths[calendar.get(Calendar.MONTH)]);
			holder.monthView.setTextColor(textColor);
			// The day of month is shown without padding, e.g. 5 becomes "5".
			holder.dayOfMonthView.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			
			holder.dateLayoutView.setVisibility(View.VISIBLE);
			showDate = true;
			
		} catch (Throwable e) {
			
			showDate = false;
			holder.dateLayoutView.setVisibility(View.GONE);
		}
		
		boolean showDayLabel;
		
		if(TextFormatter.INSTANCE.hasText(upcomingEvent.getLabel())) {
			holder.dayLabelView.setText(upcomingEvent.getLabel());
			holder.dayLabelView.setVisibility(View.VISIBLE);
			showDayLabel = true;
		} else {
			holder.dayLabelView.setVisibility(View.GONE);
			showDayLabel = false;
		}
		
		
		// The cover is hidden only when neither is shown, e.g. an unparseable day and an empty
		// label.
		holder.photoCoverView.setVisibility(!showDayLabel && !showDate ? View.GONE : View.VISIBLE);
		
		RecyclerAdapterUtils.loadImage(new ImageLoadRequest(upcomingEvent.getPhotoUrl(), holder.photoView,
			holder.shimmerLayout));
		
		
		setClickListeners(holder.cardView, upcomingEvent.getUrl());
		
	}
	
	public final void clearClickListeners(View view) {
		
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
	}
	
	public final void setClickListeners(View holderView, final String url) {
		
		holderView.setOnClickListener(view -> onDayClick(url, view));
		
		holderView.setOnLongClickListener(view -> onDayLongClick(url, view));
	}
	
	private void onDayClick(String url, View view) {
		
		if(getCallback() != null) {
			getCallback().onItemTapped(view, "upcoming_events", getCategoryId(), url);
		}
		
	}
	
	/**
	 * The color is stored only; existing cards show it after their next bind, since bindViewHolder
	 * applies it.
	 */
	public void setDayColor(String dayColor) {
		
		if(dayColor != null) {
			textColor = Color.parseColor(dayColor);
		} else {
			textColor = Color.BLACK;
		}
	}
	
	private boolean onDayLongClick(String url, View view) {
		
		return getCallback() != null && getCallback().onLongPressed(view, "upcoming_events", getCategoryId(), url);
	}
	
}
