/*
 * Lists widget categories in a RecyclerView, each as a row view chosen by its type. The list is
 * loaded once in the constructor for the given widget ids, item ids are the category ids, and the
 * view type is the index of the category's type in WidgetTypes.getEnabledTypeList(), which
 * onCreateViewHolder maps to one of fourteen row classes. Each row's state is taken when its view
 * detaches and stored by category id, then handed back when a view for that category attaches, so
 * a category keeps its state across recycling.
 */
package app.adapter.row;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.assist.ViewEventListener;
import app.config.WidgetTypes;
import app.util2.ConnectivityHelper.NetworkChangeListener;

import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.widgets.WidgetCategoryFastScrollView;
import pl.pelbetro.mobile.widgets.widget.AdWidgetRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.ContestTeaserRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.MottoRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.MoviePremieresRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.NecroRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.NewsRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.PollRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.ReportRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.SliderRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.SportLiveRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.TVRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.UpcomingEventsDaysRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.UpcomingEventsRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.WeatherRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.WidgetCategoryRecyclerItem;

public class WidgetCategoryAdapter extends RecyclerView.Adapter<WidgetCategoryAdapter.WidgetCategoryViewHolder> {
	
	/**
	 * Passed to every row view's constructor.
	 */
	public final NetworkChangeListener options;
	public final PelbetroActivity activity;
	public final ViewEventListener listener;
	
	/**
	 * Keyed by category id; this adapter only puts and reads entries, each detach with a state
	 * overwriting the earlier one.
	 */
	public final SparseArray<Parcelable>       parcelableStates = new SparseArray<>();
	/**
	 * Loaded once; getCategories returns this same list, so changes to it must be followed by a
	 * notify call.
	 */
	public final ArrayList<WidgetCategoryPOJO> categories;
	
	public WidgetCategoryAdapter(
		final PelbetroActivity activity, final ViewEventListener callback, String[] widgetIds, NetworkChangeListener options) {
		
		this.activity = activity;
		this.listener = callback;
		this.options = options;
		
		categories = WidgetCategoryDAO.getCategoriesWithKnownType(activity.getContentResolver(), widgetIds);
		
		// Stable ids come from getItemId, so category ids must be unique within the list.
		setHasStableIds(true);
		
	}
	
	public ArrayList<WidgetCategoryPOJO> getCategories() {
		return categories;
	}
	
	@Override
	public void onBindViewHolder(WidgetCategoryViewHolder holder, int position) {
		
		((WidgetCategoryRecyclerItem) holder.itemView).setWidgetCategory(categories.get(position), listener);
	}
	
	
	@Override
	public WidgetCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		// View types are indexes into WidgetTypes.getEnabledTypeList().
		switch (viewType) {
			
			case 0: {
				return new WidgetCategoryViewHolder(new NewsRecyclerItem(activity, options));
			}
			
			case 1: {
				return new WidgetCategoryViewHolder(new WeatherRecyclerItem(activity, options));
			}
			
			case 2: {
				return new WidgetCategoryViewHolder(new UpcomingEventsRecyclerItem(activity, options));
			}
			
			case 3: {
				return new WidgetCategoryViewHolder(new MoviePremieresRecyclerItem(activity, options));
			}
			case 4: {
				return new WidgetCategoryViewHolder(new TVRecyclerItem(activity, options));
			}
			
			case 5: {
				return new WidgetCategoryViewHolder(new SportLiveRecyclerItem(activity, options));
			}
			case 6: {
				return new WidgetCategoryViewHolder(new PollRecyclerItem(activity, options));
			}
			
			case 7: {
				return new WidgetCategoryViewHolder(new ReportRecyclerItem(activity, options));
			}
			
			case 8: {
				return new WidgetCategoryViewHolder(new NecroRecyclerItem(activity, options));
			}
			
			case 9: {
				return new WidgetCategoryViewHolder(new AdWidgetRecyclerItem(activity, options));
			}
			
			case 10: {
				return new WidgetCategoryViewHolder(new UpcomingEventsDaysRecyclerItem(activity, options));
			}
			
			case 11: {
				return new WidgetCategoryViewHolder(new SliderRecyclerItem(activity, options));
			}
			
			case 12: {
				return new WidgetCategoryViewHolder(new ContestTeaserRecyclerItem(activity, options));
			}
			
			case 13: {
				return new WidgetCategoryViewHolder(new MottoRecyclerItem(activity, options));
			}
			
		}
		
		// A view type with no case, including the -1 that indexOf gives for a type not in the
		// enabled list, returns null.
		return null;
	}
	
	@Override
	public void onViewAttachedToWindow(WidgetCategoryViewHolder holder) {
		
		WidgetCategoryRecyclerItem categoryItem = (WidgetCategoryRecyclerItem) holder.itemView;
		
		// RecyclerView binds before attaching, so the category is normally set here; restoreState
		// gets null both when no category is set and when none was saved for its id.
		if(categoryItem.getWidgetCategory() != null) {
			
			categoryItem.restoreState(parcelableStates.get(categoryItem.getWidgetCategory().getCategoryId()));
		} else {
			
			categoryItem.restoreState(null);
		}
		
		super.onViewAttachedToWindow(holder);
	}
	
	
	@Override
	public void onViewDetachedFromWindow(WidgetCategoryViewHolder holder) {
		// The state is taken after the superclass call; a null state or a missing category stores
		// nothing, so any earlier entry for that id stays.
		super.onViewDetachedFromWindow(holder);
		
		WidgetCategoryRecyclerItem categoryItem = (WidgetCategoryRecyclerItem) holder.itemView;
		
		Parcelable state = categoryItem.takeSavedState();
		
		if(state == null || categoryItem.getWidgetCategory() == null) {
			return;
		}
		
		
		parcelableStates.put(categoryItem.getWidgetCategory().getCategoryId(), state);
	}
	
	@Override
	public int getItemCount() {
		
		return categories.size();
	}
	
	@Override
	public long getItemId(final int position) {
		
		// The category id widened to long serves as the stable id.
		return categories.get(position).getCategoryId();
	}
	
	@Override
	public int getItemViewType(final int position) {
		
		// Must stay in step with the switch in onCreateViewHolder: index 0 maps to the news row,
		// 13 to the motto row.
		return WidgetTypes.getEnabledTypeList().indexOf(categories.get(position).getType());
	}
	
	/**
	 * Inner holder that keeps a typed reference to its row view, the same object as itemView, and
	 * forwards fast-scroll events to it.
	 */
	public class WidgetCategoryViewHolder extends RecyclerView.ViewHolder
		implements WidgetCategoryFastScrollView.ScrollViewListener {
		
		public final WidgetCategoryRecyclerItem categoryItem;
		
		public WidgetCategoryViewHolder(WidgetCategoryRecyclerItem itemView) {
			
			super(itemView);
			this.categoryItem = itemView;
		}
		
		public WidgetCategoryRecyclerItem getCategoryItem() {
			return categoryItem;
		}
		
		@Override
		public void onScrollViewScrolled(
			WidgetCategoryFastScrollView scrollView, int x, int y, int oldx, int oldy) {
			
			// Scroll coordinates are passed through unchanged.
			getCategoryItem().onScrollViewScrolled(scrollView, x, y, oldx, oldy);
		}
	}
	
}
