/*
 * Binds cursor rows, parsed by SliderDAO into SliderPOJO, to slider cards in a horizontal
 * RecyclerView, with BoundCursorAdapter supplying the inflater, layout params, callback and
 * category id. bindViewHolder shows a placeholder when there is no row. Otherwise it sets the
 * title, loads the photo only for a URL that matches Patterns.WEB_URL, and attaches listeners
 * last. A tap notifies the ViewEventListener under "slider" and also queues a SLIDER_CLICK query
 * with the row's link id; a long press only notifies the listener.
 */
package app.adapter.row;

import android.content.Context;
import android.database.Cursor;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.util.Pair;

import app.animation.FabAnimations;
import app.assist.ViewEventListener;
import app.ui.holder.SliderViewHolder;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils.ImageLoadRequest;
import pl.pelbetro.mobile.model.QueryPostMethod;
import pl.pelbetro.mobile.model.db.dao.widget.SliderDAO;
import pl.pelbetro.mobile.model.pojo.widget.SliderPOJO;

public class SliderAdapter extends BoundCursorAdapter<SliderViewHolder> {

	public SliderAdapter(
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
		
		// Sizing uses the 0.6666667 ratio and a per-device factor: 2.3 when
		// ScreenInsets.isTablet(context, true) holds, otherwise 1.7 when isTablet(context, false)
		// holds, otherwise 1.2.
		return RecyclerAdapterUtils
			.createSizedLayoutParams(context, 0.6666667f,
				ScreenInsets.isTablet(context, true) ? 2.3f : ScreenInsets.isTablet(context,
					false) ? 1.7f
					: 1.2f, false);
	}
	
	
	@Override
	public boolean areItemsTheSame(
		SliderViewHolder holder1, SliderViewHolder holder2) {
		
		
		// Compares what the two holders currently display rather than their data: the title
		// through TextFormatter plus photo and play-icon visibility, so equal titles with a photo
		// shown in only one holder still differ.
		return TextFormatter.INSTANCE
			.isSameTextView(holder1.titleView, holder2.titleView) && holder1.photoView.getVisibility() ==
			holder2.photoView.getVisibility() && holder1.playIconView.getVisibility() == holder2
			.playIconView.getVisibility();
		
	}
	
	@Override
	public boolean areContentsTheSame(Cursor c1, Cursor c2) {
		
		SliderPOJO slider1 = SliderDAO.parseCursorToPOJO(c1);
		SliderPOJO slider2 = SliderDAO.parseCursorToPOJO(c2);
		
		
		// Any row that fails to parse gives false, even when both fail, so unparseable rows never
		// count as unchanged; slider2's title, URL and photo URL are dereferenced and so must be
		// non-null.
		return slider1 != null && slider2 != null && slider2.getTitle()
			.equals(slider1.getTitle()) && slider2.getUrl()
			.equals(slider1.getUrl()) && slider2.getPhotoUrl()
			.equals(slider1.getPhotoUrl());
		
	}
	
	@Override
	public SliderViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		
		return new SliderViewHolder(getInflater(), parent, getLayoutParams());
	}
	
	@Override
	public void bindViewHolder(
		final SliderViewHolder holder, final Cursor c, final int position) {
		
		// A null cursor and a row that does not parse both take the placeholder branch.
		final SliderPOJO slider = c == null ? null : SliderDAO.parseCursorToPOJO(c);
		if(slider == null) {
			// Dropping listeners keeps a recycled placeholder card from opening the slider it
			// showed before, and makes hasOnClickListeners false so the next bind of that id is
			// not skipped.
			clearClickListeners(holder.cardView);
			
			FabAnimations.updateShimmer(holder.shimmerLayout, true, false);
			
			
			return;
		}
		
		// Skips rebinding when the holder already shows this id, so a repeated bind does not
		// restart the image load. This returns early before the listeners are set, so it only
		// does so while the card still has its listeners from the earlier bind.
		if(holder.getBoundId() == slider.getId() && holder.cardView.hasOnClickListeners()) {
			return;
		}
		
		// The holder is reset before the new id is recorded, since the early-return check above
		// compares against that id.
		holder.resetPosition();
		holder.setBoundId(slider.getId());
		
		String title = slider.getTitle();
		
		// The title is hidden when it has no text but is still set, so areItemsTheSame compares
		// the same value the view holds.
		holder.titleView.setVisibility(TextFormatter.INSTANCE.hasText(title) ? View.VISIBLE
			: View.GONE);
		
		holder.titleView.setText(title);
		
		// A photo URL that does not match the pattern takes the else branch, which hides both the
		// photo and the play icon.
		if(Patterns.WEB_URL.matcher(slider.getPhotoUrl()).matches()) {
			
			holder.photoView.setVisibility(View.VISIBLE);
			
			RecyclerAdapterUtils.loadImage(new ImageLoadRequest(slider.getPhotoUrl(), holder.photoView,
				holder.shimmerLayout).setTitleView(holder.titleView));
			
			// The play icon can show only alongside a photo; the else branch hides it whatever
			// hasVideo returns.
			holder.playIconView.setVisibility(slider.hasVideo() ? View.VISIBLE : View.GONE);
		} else {
			FabAnimations.updateShimmer(holder.shimmerLayout, false, false);
			
			holder.photoView.setVisibility(View.GONE);
			
			holder.playIconView.setVisibility(View.GONE);
		}
		
		// Listeners are set last, which the early-return check relies on: a card that has
		// listeners has finished a full bind for its bound id.
		setClickListeners(holder.cardView, slider.getUrl(), slider.getIdLink());
	}
	
	public final void clearClickListeners(View view) {
		
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
	}
	
	public final void setClickListeners(View holderView, final String url, final int idLink) {
		
		// The lambdas capture this bind's url and idLink, so a recycled card keeps reporting the
		// old slider until it is rebound or cleared.
		holderView.setOnClickListener(view -> onSliderClick(url, idLink, view));
		
		holderView.setOnLongClickListener(view -> onSliderLongClick(url, view));
	}
	
	private void onSliderClick(String url, int idLink, View view) {
		
		if(getCallback() != null) {
			// The id passed here is the adapter's category id, not the position of the holder
			// that was clicked.
			getCallback().onItemTapped(view, "slider", getCategoryId(), url);
		}
		
		((PelbetroApplication) getContext().getApplicationContext()).getConfigManager()
			.queueQuery(QueryPostMethod.Method.SLIDER_CLICK,
				new Pair<>("id_link", String.valueOf(idLink)));
		
	}
	
	private boolean onSliderLongClick(String url, View view) {
		
		// The long press counts as handled only when a callback exists and its onLongPressed
		// returns true; false leaves it unhandled for the view.
		return getCallback() != null && getCallback().onLongPressed(view, "slider", getCategoryId(), url);
	}
}
