/*
 * Fills a scrolling column with widget category blocks by calling the adapter's create and bind
 * steps by hand into a LinearLayout, and keeps the holders in `items` in adapter order. Toolbar
 * touches are routed to the search view, the pull-to-refresh layout, the fast scroll view or the
 * touched block. A fast-scroll swipe shows an overlay of category tabs that is built at swipe
 * start, re-highlighted while scrolling and reported at swipe end. Visibility, measured against
 * the container's hit rect, decides which blocks are attached, refreshed or told about
 * connectivity, and item callbacks open articles, web services, bottom navigation slots or
 * multi-window drags. onCreate must run before onCreateView, because setupViews needs serviceTypes
 * and binds views before it builds the adapter and the items.
 */
package app.article.fragment;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import app.adapter.row.WidgetCategoryAdapter;
import app.assist.ViewEventListener;
import app.assist.VoiceInputController;
import app.config.UrlRouter;
import app.config.WidgetTypes;
import app.gesture.ScrollGestures;
import app.util2.BottomNavManager;
import app.util2.ConnectivityHelper;
import app.util2.ScreenInsets;
import app.util2.ServiceUtils;
import app.util2.TextFormatter;
import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.ArticleActivity;
import pl.pelbetro.mobile.activity.ArticleSingleActivity;
import pl.pelbetro.mobile.activity.CategoryActivity;
import pl.pelbetro.mobile.activity.ExternalServicesActivity;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import pl.pelbetro.mobile.activity.webview.CustomURLWebViewActivity;
import pl.pelbetro.mobile.activity.webview.ServiceWebActivity;
import pl.pelbetro.mobile.model.db.dao.NewsDAO;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.NewsPOJO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.widgets.WidgetCategoryFastScrollView;
import pl.pelbetro.mobile.widgets.widget.AdWidgetRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.ContentOnlyResizableRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.SearchView;
import pl.pelbetro.mobile.widgets.widget.WidgetCategoryRecyclerItem;

public class WidgetCategoryFragment extends BaseFragment
		implements ConnectivityHelper.NetworkChangeListener,
		SwipeRefreshLayout.OnRefreshListener,
		ViewEventListener {

	/**
	 * Overlay of tab TextViews, one per distinct category name, cleared and rebuilt at each swipe
	 * start; an alpha of exactly 1 means it is shown.
	 */
	public LinearLayout fastScrollCover;
	/**
	 * Holds the search placeholder, the spacers and every item view; its hit rect is the reference
	 * rectangle for all visibility checks.
	 */
	public LinearLayout contentContainer;
	public SearchView searchView;
	public WidgetCategoryFastScrollView fastScrollView;
	public SwipeRefreshLayout refreshLayout;
	/**
	 * Used for its create, bind, attach and detach callbacks and its category list; holders are
	 * built from it by hand rather than through a RecyclerView.
	 */
	public WidgetCategoryAdapter adapter;
	/**
	 * 2dp in pixels, set in onCreate; it is the tab shadow radius, and times 4 (8dp) the movement
	 * needed before a toolbar gesture's direction is decided.
	 */
	public float density = 0.0f;
	/**
	 * Created with this fragment as its listener; onDisconnected asks it to re-check the network
	 * state.
	 */
	public ConnectivityHelper.NetworkMonitor impressionTracker;
	/**
	 * Holders in adapter position order, ads included; onSwipeStart reads this list and
	 * adapter.getCategories() with the same index, so the two must stay aligned.
	 */
	public final ArrayList<WidgetCategoryAdapter.WidgetCategoryViewHolder> items = new ArrayList<>();
	/**
	 * Taken from the "arg_types" argument, or from the enabled widget types when no argument was
	 * given; passed to each new adapter.
	 */
	public String[] serviceTypes = null;
	/**
	 * Event-local coordinates of the last ACTION_DOWN, used to measure how far the gesture has
	 * moved.
	 */
	public float touchDownX, touchDownY;
	/**
	 * Holder whose vertical span held the last ACTION_DOWN; it receives forwarded events until it
	 * is sent a cancel or the gesture ends.
	 */
	public WidgetCategoryAdapter.WidgetCategoryViewHolder touchedItem = null;
	/**
	 * True from ACTION_DOWN until the first ACTION_MOVE past the 8dp threshold, so the direction
	 * is decided only once per gesture.
	 */
	public boolean gestureStarted = false;
	/**
	 * Null while undecided; set false when horizontal movement dominates and true otherwise, and
	 * reset to null on ACTION_UP or ACTION_CANCEL. True or null sends events to the refresh
	 * layout.
	 */
	public Boolean horizontalGesture = null;

	/**
	 * Driven by the fast scroll delegate: onSwipeStart builds the tabs and sets active, onScrolled
	 * moves the highlight, and onSwipeEnd reports the highlighted tab and fades the overlay out.
	 */
	public final ScrollGestures.ScrollGestureListener scrollListener = new ScrollGestures.ScrollGestureListener() {

		// -1 means not yet loaded; the color resource is read in onSwipeStart, where a Context is
		// first at hand.
		public int selectedColor = -1;
		// Last handled scroll position as a whole percent, reset to -1 at swipe start and end; its
		// value at swipe end is sent with the tracking event.
		public int lastPercent = -1;
		public boolean active = false;
		// Positions in items whose category name already had a tab when the tabs were built;
		// onScrolled counts them to turn an item position into a tab index.
		public final List<Integer> highlightedIndices = new ArrayList<>();

		// Stays false outside a swipe, which lets onToolbarTouchEvent forward touches to the
		// blocks.
		@Override
		public boolean isActive() {
			return active;
		}

		@Override
		public void onScrolled(View v, ScrollGestures gestures, int scrollX, int scrollY, float percent) {
			if (!active) {
				return;
			}

			// Truncates the fraction to a whole percent, e.g. 0.456 becomes 45.
			int intPercent = (int) (percent * 100f);

			if (lastPercent < 0 && Math.abs(lastPercent - intPercent) <= 3) {
				return;
			}

			lastPercent = intPercent;
			String lastTitle = null;
			Rect r = new Rect();
			int adCount = 0;
			// r is only used below to record whether each item was visible, which decides how the
			// next item is highlighted.
			contentContainer.getHitRect(r);
			boolean prevWasChecked = false;
			boolean hasHighlightedItem = false;
			int duplicatesCount = 0;

			for (RecyclerView.ViewHolder eVHolder : items) {
				WidgetCategoryRecyclerItem item = (WidgetCategoryRecyclerItem) eVHolder.itemView;

				// Ad views, and ad blocks without a title, have no tab, so they are counted and
				// skipped; the count is subtracted from later positions.
				if (item instanceof AdWidgetRecyclerItem || item.isAd() && !item.hasTitle()) {
					// an ad
					adCount++;
					continue;
				}

				final int adjustedPosition = items.indexOf(eVHolder);

				if (highlightedIndices.contains(adjustedPosition)) {
					duplicatesCount++;
				}

				// Tab index equals the item position minus the ads and repeated names before it;
				// e.g. for items A, ad, B, A-again, C, item C at position 4 gives 4 - 1 - 1 = 2,
				// the third tab.
				final int index = adjustedPosition - adCount - duplicatesCount;

				View view = fastScrollCover.getChildAt(index);

				// An index past the last tab returns null and the item is skipped.
				if (view == null) {
					continue;
				}

				Rect visibleRect = new Rect();
				boolean visible = item.getLocalVisibleRect(visibleRect);
				// Fully visible means the whole item height lies inside its visible rect.
				boolean fullyVisible = visible && item.getHeight() == visibleRect.height();
				boolean isSame = lastTitle != null
						&& item.getWidgetCategory().getFullname() != null
						&& item.getWidgetCategory().getFullname().equals(lastTitle);

				// Highlights the first fully visible item, or an item after a visible one; once a
				// tab is lit, only items with the same name as that tab keep it lit, and every
				// other tab is cleared.
				if ((fullyVisible || prevWasChecked) && (!hasHighlightedItem || isSame)) {
					// When the previous item was visible but this one is not at all, the highlight
					// moves to the tab before this one.
					if (prevWasChecked && !visible) {
						view.setBackgroundColor(Color.TRANSPARENT);
						view = fastScrollCover.getChildAt(index - 1);
					}

					view.setBackgroundColor(selectedColor);
					lastTitle = ((TextView) view).getText().toString();
					hasHighlightedItem = true;
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
				}

				prevWasChecked = item.getLocalVisibleRect(r);
			}

			// Fallback when no item qualified: a scroll of 50 percent or more lights the last tab,
			// less lights the first; e.g. 72 picks the last.
			if (!hasHighlightedItem && fastScrollCover.getChildCount() > 0) {
				// no category tab is highlighted: mark the first or the last one, depending on the scroll position
				int status = intPercent >= 50 ? fastScrollCover.getChildCount() - 1 : 0;

				fastScrollCover.getChildAt(status).setBackgroundColor(selectedColor);
			}
		}

		@Override
		public void onSwipeStart(View v, ScrollGestures gestures) {
			if (selectedColor < 0)
				selectedColor = ContextCompat.getColor(v.getContext(), R.color.tsi_blue);

			// Bottom navigation scrolling is locked for the length of the swipe and unlocked in
			// onSwipeEnd.
			if (getActivity() instanceof WidgetCategoryActivity)
				((WidgetCategoryActivity) getActivity()).getBottomNavigation().setScrollLocked(true);

			lastPercent = -1;
			int i = 0;
			boolean hasHighlightedItem = false;
			Rect r = new Rect();
			// Tabs and repeat positions are rebuilt on every swipe, so they follow the current
			// content.
			highlightedIndices.clear();
			fastScrollCover.removeAllViews();
			contentContainer.getHitRect(r);
			ArrayList<WidgetCategoryPOJO> originalCategories = adapter.getCategories();

			for (i = 0; i < originalCategories.size(); i++) {
				WidgetCategoryPOJO dataItem = originalCategories.get(i);

				// Data items typed "ad" get no tab; position i is still used to index items, so
				// both lists must match.
				if ("ad".equals(dataItem.getType())) {
					continue;
				}

				RecyclerView.ViewHolder eVHolder = items.get(i);

				WidgetCategoryRecyclerItem item = (WidgetCategoryRecyclerItem) eVHolder.itemView;

				boolean noTabBackground = true;
				boolean contain = false;
				boolean visible = item.getLocalVisibleRect(r);

				// A category whose full name already has a tab records its position in
				// highlightedIndices instead of getting a second tab.
				for (int j = 0; j < fastScrollCover.getChildCount(); j++) {
					String tempChipText = ((TextView) fastScrollCover.getChildAt(j)).getText().toString();

					if (item.getWidgetCategory().getFullname() != null
							&& item.getWidgetCategory().getFullname().equals(tempChipText)) {
						highlightedIndices.add(i);
						contain = true;
						break;
					}
				}

				// ads without a title and categories that already have a tab get no new tab
				boolean notBlockedAdAndNotCategoryAlreadyExists = (!item.isAd() || item.isAd() && item.hasTitle())
						&& !contain;

				if (notBlockedAdAndNotCategoryAlreadyExists) {
					// Only the first visible item that gets a new tab starts highlighted; all
					// others start transparent.
					if (!hasHighlightedItem && visible) {
						noTabBackground = false;
						hasHighlightedItem = true;
					}

					addCategoryTab(dataItem, noTabBackground ? Color.TRANSPARENT : selectedColor);
				}
			}

			if (!hasHighlightedItem && fastScrollCover.getChildCount() > 0) {
				// no visible category: mark the first or the last tab, depending on the scroll position
				int status = fastScrollView.getScrollY() >= contentContainer.getHeight() / 2 ? fastScrollCover.getChildCount() - 1 : 0;

				fastScrollCover.getChildAt(status).setBackgroundColor(selectedColor);
			}

			// active is set only after the tabs exist, so onScrolled never runs against an empty
			// overlay.
			fastScrollCover.animate().alpha(1f).setDuration(200).start();
			active = true;
		}

		@Override
		public void onSwipeEnd(View v, ScrollGestures gestures) {
			// Cleared first so any onScrolled calls that arrive after the swipe ends do nothing.
			active = false;

			if (getActivity() instanceof WidgetCategoryActivity)
				((WidgetCategoryActivity) getActivity()).getBottomNavigation().setScrollLocked(false);

			// The first tab with a non-transparent ColorDrawable background is the selection; its
			// tag holds the category set in addCategoryTab.
			for (int i = 0; i < fastScrollCover.getChildCount(); i++) {
				View tab = fastScrollCover.getChildAt(i);
				Drawable background = tab.getBackground();

				if (tab.getTag() != null
						&& background instanceof ColorDrawable
						&& ((ColorDrawable) background).getColor() != Color.TRANSPARENT) {
					WidgetCategoryPOJO selectedCat = (WidgetCategoryPOJO) tab.getTag();

					if (selectedCat != null) {
						getTracker()
								.trackFastScrollSelection(selectedCat.getCategoryId(), selectedCat.getFullname(), lastPercent);
					}

					break;
				}
			}

			lastPercent = -1;
			// Fades to 0, so onBackPressed no longer treats the overlay as shown.
			fastScrollCover.animate().alpha(0).setDuration(200).start();
		}

		// Each tab gets a layout weight of 1, so all tabs share the overlay's space equally; the
		// tag stores the category for onSwipeEnd.
		public final void addCategoryTab(WidgetCategoryPOJO item, int color) {
			TextView tempCategoryTab = new TextView(fastScrollCover.getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			tempCategoryTab.setLayoutParams(params);
			tempCategoryTab.setText(item.getFullname());
			tempCategoryTab.setGravity(Gravity.CENTER);
			tempCategoryTab.setTextColor(Color.WHITE);
			Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);

			// When the medium sans-serif family cannot be created, the current typeface is used in
			// bold instead.
			if (typeface != null) {
				tempCategoryTab.setTypeface(typeface, Typeface.NORMAL);
			} else {
				tempCategoryTab.setTypeface(tempCategoryTab.getTypeface(), Typeface.BOLD);
			}

			// Text is 20sp in portrait and 14sp otherwise.
			tempCategoryTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, ScreenInsets
					.isPortrait(fastScrollCover.getContext()) ? 20 : 14);
			tempCategoryTab.setBackgroundColor(color);
			tempCategoryTab.setTag(item);
			tempCategoryTab.setShadowLayer(density, 0.0f, 0.0f, Color.BLACK);

			fastScrollCover.addView(tempCategoryTab);
		}
	};

	/**
	 * onItemTapped, onChildAction and onSelectionChanged open screens through openWithTransition,
	 * which ignores any call within 1000 ms of the last accepted one.
	 */
	public long lastClickTime = 0;

	/**
	 * Runs 2 s after onRefresh, when the fragment may no longer be added, so it checks both the
	 * view and isAdded().
	 */
	private void stopRefreshing() {
		if (refreshLayout != null && isAdded()) {
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * The types are stored under "arg_types"; even a call with no arguments stores an empty array,
	 * and onCreate then uses that empty array instead of the enabled types.
	 */
	public static WidgetCategoryFragment newInstance(String... serviceTypes) {
		WidgetCategoryFragment fragment = new WidgetCategoryFragment();
		Bundle args = new Bundle();
		args.putStringArray("arg_types", serviceTypes);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Touches arrive with the xyAdd offset and are always consumed; they are re-sent to the search
	 * view, the fast scroll view or the refresh layout, or to the touched block, depending on the
	 * decided direction.
	 */
	@Override
	public boolean onToolbarTouchEvent(MotionEvent ev, int[] xyAdd) {
		if (super.onToolbarTouchEvent(ev, xyAdd)) {
			return true;
		}

		int statusBarHeight = getBaseActivity().getStatusBarHeight();
		float touchX = ScreenInsets.rawRelativeX(ev, xyAdd);
		float touchY = ScreenInsets.rawRelativeY(ev, xyAdd, statusBarHeight);
		float x = ScreenInsets.eventRelativeX(ev, xyAdd);
		float y = ScreenInsets.eventRelativeY(ev, xyAdd, statusBarHeight);

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownX = ev.getX();
			touchDownY = ev.getY();

			// Maps each block's top into touch coordinates (top - scrollY + status bar + toolbar);
			// e.g. top 600, scrollY 400, 24 and 56 give 280, so with height 300 a touchY of 300
			// hits. The loop does not break, so the last matching holder wins.
			for (WidgetCategoryAdapter.WidgetCategoryViewHolder holder : items) {
				int startPosition = holder.getCategoryItem()
						.getTop() - fastScrollView.getScrollY() + statusBarHeight + getBaseActivity().getToolbar()
						.getHeight();
				if (touchY > startPosition && touchY < startPosition + holder.getCategoryItem()
						.getMeasuredHeight()) {
					this.touchedItem = holder;
				}
			}

			gestureStarted = true;
		}

		// Direction is decided once, on the first move longer than 4 x density (8dp).
		if (gestureStarted
				&& ev.getAction() == MotionEvent.ACTION_MOVE
				&& (double) ScreenInsets.pathLength(ev, touchDownX, touchDownY) > (this.density * 4f)) {
			float xr = ScreenInsets.relativeX(touchDownX, xyAdd);
			float yr = ScreenInsets.relativeY(touchDownY, xyAdd, statusBarHeight);

			// When the direction is true, the touched block is sent ACTION_CANCEL and dropped, so
			// it stops handling the gesture itself.
			if (Math.abs(xr - x) > Math.abs(yr - y)) {
				horizontalGesture = false;
			} else {
				horizontalGesture = true;

				if (this.touchedItem != null) {
					MotionEvent transformedEvent = MotionEvent.obtain(
							ev.getDownTime(),
							ev.getEventTime(),
							MotionEvent.ACTION_CANCEL,
							touchX,
							touchY - getBaseActivity().getToolbar().getHeight(),
							ev.getMetaState()
					);

					this.touchedItem.getCategoryItem().dispatchItemTouch(transformedEvent);
					this.touchedItem = null;
				}
			}

			gestureStarted = false;
		}

		// here we want to differentiate the event
		boolean searchViewVisible = searchView != null && searchView.getVisibility() == View.VISIBLE;

		// The search view gets a copy shifted to its left edge and below the toolbar and status
		// bar; when it is hidden, x is 0 and the event is not dispatched.
		MotionEvent transformedEvent = MotionEvent.obtain(
				ev.getDownTime(),
				ev.getEventTime(),
				ev.getAction(),
				searchViewVisible ? Math.max(0.0f, touchX - searchView.getLeft()) : 0.0f,
				touchY - getBaseActivity().getToolbar().getHeight() - getBaseActivity().getStatusBarHeight(),
				ev.getMetaState()
		);

		boolean touchInSearchView = searchViewVisible && searchView.dispatchTouchEvent(transformedEvent);

		if (!touchInSearchView) {
			transformedEvent.recycle();
		}

		boolean fastScrollTouch = fastScrollView.getFastScrollDelegate().isFastScrolling();

		// While undecided, true, or fast scrolling, and only when the search view did not take the
		// event: fast scrolling goes to the scroll view with the refresh spinner stopped, and
		// everything else goes to the refresh layout.
		if ((horizontalGesture == null || horizontalGesture || fastScrollTouch) && !touchInSearchView) {
			transformedEvent = MotionEvent.obtain(
					ev.getDownTime(),
					ev.getEventTime(),
					ev.getAction(),
					touchX,
					touchY - getBaseActivity().getToolbar().getHeight() - getBaseActivity().getStatusBarHeight(),
					ev.getMetaState()
			);

			if (fastScrollTouch) {
				refreshLayout.setRefreshing(false);
				fastScrollView.dispatchTouchEvent(transformedEvent);
			} else {
				refreshLayout.dispatchTouchEvent(transformedEvent);
			}

			if (!scrollListener.isActive() && !fastScrollTouch) {
				if (horizontalGesture != null && horizontalGesture && this.touchedItem != null) {
					transformedEvent = MotionEvent.obtain(
							ev.getDownTime(),
							ev.getEventTime(),
							MotionEvent.ACTION_CANCEL,
							touchX,
							touchY - getBaseActivity().getToolbar().getHeight(),
							ev.getMetaState()
					);

					this.touchedItem.getCategoryItem().dispatchItemTouch(transformedEvent);
					this.touchedItem = null;
				}
			}
		}

		// When horizontal movement dominates or no direction is decided yet, with no fast scroll
		// and no search touch, the touched block gets the event shifted into its own coordinates.
		if ((horizontalGesture == null || !horizontalGesture)
				&& !scrollListener.isActive()
				&& !fastScrollTouch
				&& this.touchedItem != null && !touchInSearchView) {
			int startPosition = this.touchedItem
					.getCategoryItem()
					.getTop() - fastScrollView.getScrollY() + getBaseActivity().getStatusBarHeight() + getBaseActivity().getToolbar()
					.getHeight();

			transformedEvent = MotionEvent.obtain(
					ev.getDownTime(),
					ev.getEventTime(),
					ev.getAction(),
					touchX,
					touchY - startPosition,
					ev.getMetaState()
			);

			this.touchedItem.getCategoryItem().dispatchItemTouch(transformedEvent);
		}

		// Per-gesture state is cleared at the end so the next ACTION_DOWN starts fresh.
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			this.touchedItem = null;
			horizontalGesture = null;
		}

		return true;
	}

	/**
	 * First hides a shown tab overlay; alpha is exactly 1 only once the fade-in has finished.
	 * Otherwise the result comes from the search view.
	 */
	@Override
	public boolean onBackPressed() {
		if (fastScrollCover != null && fastScrollCover.getAlpha() == 1.0) {
			fastScrollCover.animate().alpha(0).setDuration(200).start();
			return true;
		}

		return searchView != null && searchView.clearFocusIfNeeded();
	}

	/**
	 * Animates the scrollY property from its current value to 0 over 200 ms; returns false only
	 * before the views are bound or after onDestroy.
	 */
	@Override
	public boolean scrollToTop() {
		if (fastScrollView == null) return false;

		ObjectAnimator animator = ObjectAnimator.ofInt(fastScrollView, "scrollY", fastScrollView
				.getScrollY(), 0);
		animator.setDuration(200);
		animator.start();

		return true;
	}

	/**
	 * Attaches visible holders and detaches the rest through the adapter callbacks; ads that
	 * directly follow an attached holder stay attached. E.g. visible news, ad, ad, hidden news
	 * gives attach, attach, attach, detach.
	 */
	public void updateItemVisibility(boolean refreshAd, boolean collapseArticle) {
		Rect r = new Rect();
		contentContainer.getHitRect(r);

		boolean prevWasChecked = false;

		for (WidgetCategoryAdapter.WidgetCategoryViewHolder holder : items) {
			boolean visible = holder.itemView.getLocalVisibleRect(r);

			// ads are refreshed with their current visibility
			if (refreshAd && holder.itemView instanceof AdWidgetRecyclerItem) {
				((AdWidgetRecyclerItem) holder.itemView).refreshWidgets(visible);
			}
			// resizable items are collapsed
			if (collapseArticle && holder.itemView instanceof ContentOnlyResizableRecyclerItem) {
				((ContentOnlyResizableRecyclerItem) holder.itemView).collapseContent();
			}

			if (visible) {
				adapter.onViewAttachedToWindow(holder);
				// The flag stays true through a run of ads and is cleared only when a holder is
				// detached.
				prevWasChecked = true;
			} else {
				// ads following an attached item stay attached
				if (prevWasChecked && ((WidgetCategoryRecyclerItem) holder.itemView)
						.isAd()) {
					adapter.onViewAttachedToWindow(holder);
				} else {
					adapter.onViewDetachedFromWindow(holder);
					prevWasChecked = false;
				}
			}
		}
	}

	/**
	 * Empties both, so the next populateItems rebuilds everything; it returns early while the
	 * container has children.
	 */
	public final void clearItems() {
		items.clear();
		contentContainer.removeAllViews();
	}

	/**
	 * Every holder is detached on pause; onResume re-attaches visible ones through
	 * updateItemVisibility after the next layout.
	 */
	public void recycleItems() {
		for (WidgetCategoryAdapter.WidgetCategoryViewHolder holder : items) {
			adapter.onViewDetachedFromWindow(holder);
		}
	}

	public void collapseSearch() {
		if (searchView != null) {
			searchView.resetGpsIndicator();
		}
	}

	public void expandSearch() {
		if (searchView != null) {
			searchView.showGpsSearchingIndicator();
		}
	}

	public final View createSpacer(int height) {
		View view = new View(contentContainer.getContext());
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		return view;
	}

	// region Lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 2dp in pixels, e.g. 6px at a density of 3.
		density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
				.getDisplayMetrics());

		if (getArguments() != null && getArguments().containsKey("arg_types")) {
			serviceTypes = getArguments().getStringArray("arg_types");
		} else {
			serviceTypes = WidgetTypes.getEnabledTypes();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_widget_category, container, false);

		setupViews(rootView);

		return rootView;
	}

	@Override
	public void onDestroy() {
		fastScrollCover = null;
		items.clear();
		fastScrollView.removeAllViews();
		fastScrollView = null;

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Each block is released while its view still exists, before the views are destroyed.
		for (WidgetCategoryAdapter.WidgetCategoryViewHolder holder : items) {
			holder.getCategoryItem().release();
		}

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		recycleItems();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// When the activity was started indirectly, the adapter and all blocks are rebuilt from
		// scratch.
		if (PelbetroActivity.getStartedIndirectly()) {
			clearItems();
			createAdapter();
			populateItems();
		}

		if (impressionTracker != null) {
			impressionTracker.setListener(this);
		}

		// The listener is set again on every resume and replaces the previous one.
		fastScrollView.setScrollViewListener(new WidgetCategoryFastScrollView.ScrollViewListener() {
			// 12dp in pixels; smaller moves since the last update do not re-check visibility.
			public final int scrollThreshold = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources()
							.getDisplayMetrics());
			public int lastScrollY = 0;

			@Override
			public void onScrollViewScrolled(WidgetCategoryFastScrollView fastScrollView, int x, int y, int oldX, int oldY) {
				// E.g. with a 36px threshold and lastScrollY 100, y 130 is similar and skipped,
				// while y 140 updates visibility and moves lastScrollY to 140.
				boolean similarScroll = Math.abs(lastScrollY - y) < scrollThreshold;

				// item visibility is updated only once the scroll passes the threshold
				if (y == oldY || !similarScroll) {
					lastScrollY = y;
					updateItemVisibility(false, false);
				}

				// Scroll positions past the content end, as in overscroll, skip the search,
				// activity and holder updates.
				int maxHeight = contentContainer.getHeight() - fastScrollView.getHeight();
				// nothing more to do while scrolled past the bottom
				if (y > maxHeight || oldY > maxHeight) {
					return;
				}

				if (!similarScroll && searchView != null) {
					// near the top the search view is fully expanded
					if (y < searchView.getMeasuredHeight() / 2) {
						searchView
								.handleScroll(0, 1);
					} else {
						searchView.handleScroll(y, oldY);
					}
				}

				if (getActivity() != null && !getActivity().isFinishing()) {
					((WidgetCategoryActivity) getActivity()).onScroll(y, oldY);
				}

				// Every holder gets the raw scroll values, whether or not it is visible.
				for (WidgetCategoryAdapter.WidgetCategoryViewHolder holder : items) {
					holder.onScrollViewScrolled(fastScrollView, x, y, oldX, oldY);
				}
			}
		});

		// A no-op unless clearItems emptied the container.
		populateItems();

		// One-shot: runs after the next layout so visibility is measured on laid-out views; ads
		// refresh only outside WidgetCategoryActivity or when its "main" tab is checked.
		contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				boolean refreshAd = !(getActivity() instanceof WidgetCategoryActivity) || "main"
						.equals(((WidgetCategoryActivity) getActivity())
								.getBottomNavigation()
								.getCheckedType());

				// ads are refreshed only when the main tab is shown
				updateItemVisibility(refreshAd, false);
			}
		});

		// Clears a spinner left over from before the pause.
		if (refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}

		// Records the screen view when allowed by loadData.
		reload();
	}

	// endregion

	public final void setupViews(View rootView) {
		// Views are bound first because createAdapter and populateItems use contentContainer and
		// searchView.
		bindViews(rootView);

		createImpressionTracker();
		createAdapter();
		populateItems();
	}

	public final void createAdapter() {
		// The fragment is passed for two of the adapter's parameters, and serviceTypes decides
		// which widgets it holds.
		adapter = new WidgetCategoryAdapter(getBaseActivity(), this, serviceTypes, this);
	}

	public final void bindViews(View rootView) {
		refreshLayout = rootView.findViewById(R.id.activity_widget_category_swipe_refresh);
		refreshLayout.setColorSchemeResources(R.color.tsi_blue);
		refreshLayout.setRefreshing(false);
		refreshLayout.setOnRefreshListener(this);
		searchView = rootView.findViewById(R.id.activity_widget_category_search_view);

		WebServicePOJO searchService = UrlRouter.getServiceByType(getContext(), "search");

		// Without a "search" service the search view is hidden and nulled, and every later use
		// checks for null.
		if (searchService != null) {
			searchView.setTracker(getTracker());

			if (getActivity() instanceof ExternalServicesActivity) {
				ExternalServicesActivity activity = (ExternalServicesActivity) getActivity();
				searchView.setLocationProvider(activity
						.locationProviderExists() ? activity : null);
			}

			if (getActivity() instanceof VoiceInputController) {
				VoiceInputController activity = (VoiceInputController) getActivity();
				searchView.setVoiceRecognizer(activity);
			}

			// 25dp and four times that, e.g. 75px and 300px at a density of 3.
			int progressStart = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources()
					.getDisplayMetrics());
			int progressEnd = progressStart * 4;

			refreshLayout.setProgressViewOffset(false, progressStart, progressEnd);
		} else {
			searchView.setVisibility(View.GONE);
			searchView = null;
		}

		fastScrollView = rootView.findViewById(R.id.activity_widget_category_nestedscrollview);
		fastScrollView.setAllowScrollOnChildFocus(false);
		fastScrollView.getFastScrollDelegate()
				.setThumbDrawable(ContextCompat.getDrawable(rootView.getContext(), R.drawable.fast_scroll_thumb));
		fastScrollView.getFastScrollDelegate().setThumbDynamicHeight(false);
		fastScrollView.getFastScrollDelegate().setThumbSize(30, 70, 1);
		// Connects the fast-scroll swipe to the tab overlay listener.
		fastScrollView.getFastScrollDelegate().setScrollGestureListener(scrollListener);
		fastScrollCover = rootView.findViewById(R.id.activity_widget_category_fast_scroll_cover);
		contentContainer = fastScrollView.findViewById(R.id.activity_widget_category_nestedscrollview_container);
		// Animates the adding and removing of blocks and spacers in the container.
		contentContainer.setLayoutTransition(new LayoutTransition());
	}

	/**
	 * Runs only on an empty container, which makes the repeated calls from setupViews and onResume
	 * safe. The order is the optional search placeholder, an 8dp spacer, then each block, followed
	 * by its own spacer unless it is an ad.
	 */
	public final void populateItems() {
		if (contentContainer.getChildCount() > 0) {
			return;
		}

		if (searchView != null) {
			View searchLayout = LayoutInflater.from(getActivity())
					.inflate(R.layout.widget_search_layout, contentContainer, false);
			// INVISIBLE keeps the placeholder's layout space while drawing nothing.
			searchLayout.setVisibility(View.INVISIBLE);
			contentContainer.addView(searchLayout);
		}

		int spacerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
				.getDisplayMetrics());
		contentContainer.addView(createSpacer(spacerHeight));

		WidgetCategoryAdapter.WidgetCategoryViewHolder holder;
		View v;

		for (int i = 0; i < adapter.getItemCount(); i++) {
			holder = adapter.onCreateViewHolder(contentContainer, adapter.getItemViewType(i));
			adapter.onBindViewHolder(holder, i);
			contentContainer.addView(holder.itemView);
			// Adding at index i keeps items in adapter position order.
			items.add(i, holder);

			if (!holder.getCategoryItem().isAd()) {
				v = createSpacer(spacerHeight);
				contentContainer.addView(v);
				// The block keeps its spacer.
				holder.getCategoryItem().setAttachedSeparator(v);
			}
		}

		// Each rebuild starts at the top.
		fastScrollView.smoothScrollTo(0, 0);
	}

	public final void createImpressionTracker() {
		impressionTracker = new ConnectivityHelper.NetworkMonitor(this);
	}

	@Override
	public void onSelectionChanged(View view, String widgetType, int categoryId, String type) {
		WebServicePOJO service = UrlRouter.getServiceByType(getActivity(), type);
		if (service == null) return;

		if (!tryOpenInWidget(type, service.getPrimaryBaseUrl())) {
			Intent intent = ServiceWebActivity.createIntent(getActivity(), service, null);
			openWithTransition(intent, view);
			String eventName = ServiceUtils.getTrackingName(service.getType());
			ServiceUtils.sendTracking(view.getContext(), eventName);
		}

		getTracker().trackCategoryClick(categoryId, widgetType, false);
	}

	public void dismissSearch() {
		if (searchView != null) {
			searchView.submitSearch(false);
		}
	}

	public void reload() {
		loadData(false);
	}

	/**
	 * Only records a screen view; it skips when not added, and when not forced while a tab other
	 * than "main" is checked in WidgetCategoryActivity.
	 */
	public void loadData(boolean force) {
		if (!isAdded() || getActivity() == null) {
			return;
		} else if (!force
				&& getActivity() instanceof WidgetCategoryActivity
				&& !"main".equals(((WidgetCategoryActivity) getActivity())
				.getBottomNavigation()
				.getCheckedType())) {
			return;
		}

		String screenName = PelbetroApplication.getFragmentTitle(this);
		getTracker()
				.trackScreen(getActivity(), screenName, getClass().getSimpleName());
	}

	@Override
	public boolean onTouchAction(View v, String title, int articleId, int categoryId, int position) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.getActivity().isInMultiWindowMode()) {
			String url = UrlRouter.buildArticleUrl(articleId, title);
			ClipData.Item item = new ClipData.Item(url);
			String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_URILIST};

			ClipData dragData = new ClipData(url, mimeTypes, item);
			View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);

			v.startDragAndDrop(
					dragData,   // the data to be dragged
					myShadow,   // the drag shadow builder
					null,       // no need to use local data
					View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ
			);
		}

		return true;
	}

	/**
	 * Uses the first of the known photo views found, in the order listed, as the source of a
	 * scale-up animation; with none found, the activity starts without one.
	 */
	public final void openWithTransition(Intent intent, View photoView) {
		if (System.currentTimeMillis() - lastClickTime < 1000) {
			return;
		}

		lastClickTime = System.currentTimeMillis();
		View slideshowFrame = null;

		if (photoView != null) {
			slideshowFrame = photoView.findViewById(R.id.horizontal_news_photo);

			if (slideshowFrame == null) {
				slideshowFrame = photoView.findViewById(R.id.news_small_photo);
			}

			if (slideshowFrame == null) {
				slideshowFrame = photoView.findViewById(R.id.news_big_photo);
			}

			if (slideshowFrame == null) {
				slideshowFrame = photoView.findViewById(R.id.horizontal_slider_photo);
			}

			if (slideshowFrame == null) {
				slideshowFrame = photoView.findViewById(R.id.upcoming_event_day_horizontal_photo);
			}

			if (slideshowFrame == null) {
				slideshowFrame = photoView.findViewById(R.id.horizontal_movie_premiere_photo);
			}
		}

		if (slideshowFrame == null) {
			startActivity(intent);
		} else {
			int coords[] = new int[2];
			// Left is passed as start x and top as start y.
			coords[0] = slideshowFrame.getLeft();
			coords[1] = slideshowFrame.getTop();

			ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
					slideshowFrame, // The view which starts the transition
					coords[0], // start x
					coords[1], // start y
					slideshowFrame.getWidth(), // width
					slideshowFrame.getHeight()// height
			);
			ContextCompat.startActivity(getActivity(), intent, options.toBundle());
		}
	}

	/**
	 * Handled only inside WidgetCategoryActivity when the type has a bottom navigation slot; the
	 * third argument says whether that slot is already checked. Returns whether it was handled.
	 */
	public final boolean tryOpenInWidget(String type, String primaryBaseUrl) {
		if (getActivity() instanceof WidgetCategoryActivity
				&& BottomNavManager.getInstance(getActivity()).isInSlots(type)) {
			WidgetCategoryActivity activity = (WidgetCategoryActivity) getActivity();
			activity.onNavItemChanged(type, primaryBaseUrl, type.equals(activity
					.getBottomNavigation()
					.getCheckedType()));
			activity.getBottomNavigation().refreshCheckedItem();

			return true;
		}

		return false;
	}

	@Override
	public void onSwipe(View view, int categoryId, int position) {
		// page index of the category among all news categories
		int currentPageIndex = position;
		ContentResolver cr = getActivity().getContentResolver();
		ArrayList<WidgetCategoryPOJO> allNewsCategories = WidgetCategoryDAO.getAllNewsCategories(cr);

		for (int i = 0; i < allNewsCategories.size(); i++) {
			int actualCategoriesId = allNewsCategories.get(i).getCategoryId();

			if (actualCategoriesId == categoryId) {
				currentPageIndex = i;
				break;
			}
		}

		Intent categoryIntent = new Intent(getActivity(), CategoryActivity.class);
		categoryIntent.putExtra("page_result", currentPageIndex);
		startActivity(categoryIntent);

		String eventName = ServiceUtils.getCategoryTrackingName(categoryId);
		ServiceUtils.sendTracking(view.getContext(), eventName);
		getTracker()
				.trackNewsClick(categoryId, -1, false);
	}

	@Override
	public boolean onLongPressed(View v, String widgetType, int categoryId, String url) {
		// in multi-window mode the category link can be dragged
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.getActivity().isInMultiWindowMode()) {
			if (widgetType != null && TextFormatter.INSTANCE.hasText(url)) {
				ClipData.Item item = new ClipData.Item(url);
				String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_URILIST};

				ClipData dragData = new ClipData(url, mimeTypes, item);
				View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);

				v.startDragAndDrop(
						dragData,   // the data to be dragged
						myShadow,   // the drag shadow builder
						null,       // no need to use local data
						View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ
				);

				return true;
			}
		}

		return false;
	}

	@Override
	public void onConnectionLost() {
		onDisconnected();
	}

	/**
	 * A block found itself offline while refreshing; every block is told and the network checked.
	 */
	@Override
	public void onDismissed() {
		onDisconnected();
	}

	@Override
	public void onConnected() {
		if (getActivity() == null
				|| getActivity().isFinishing()
				|| !isAdded()
				|| contentContainer == null) {
			return;
		}

		Rect r = new Rect();
		contentContainer.getHitRect(r);

		for (RecyclerView.ViewHolder holder : items) {
			boolean visible = holder.itemView.getLocalVisibleRect(r);
			WidgetCategoryRecyclerItem item = (WidgetCategoryRecyclerItem) holder.itemView;

			if (visible || item.isAd()) {
				((WidgetCategoryRecyclerItem) holder.itemView).onConnected();
			}
		}
	}

	@Override
	public void onDisconnected() {
		for (RecyclerView.ViewHolder holder : items) {
			((WidgetCategoryRecyclerItem) holder.itemView).onDisconnected();
		}

		impressionTracker.checkNetworkState();
	}

	@Override
	public void onRefresh() {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		ContentResolver cr = getActivity().getContentResolver();
		WidgetCategoryDAO.resetAllCategoriesLastUpdateTime(cr);

		Rect r = new Rect();
		contentContainer.getHitRect(r);

		for (RecyclerView.ViewHolder holder : items) {
			boolean visible = holder.itemView.getLocalVisibleRect(r);
			WidgetCategoryRecyclerItem item = (WidgetCategoryRecyclerItem) holder.itemView;

			if (visible || item.isAd()) {
				((WidgetCategoryRecyclerItem) holder.itemView).refresh();
			}
		}

		refreshLayout.postDelayed(() -> stopRefreshing(), 2000);
	}

	@Override
	public void onItemTapped(View view, String widgetType, int categoryId, String url) {
		if (widgetType == null) {
			return;
		}

		Intent intent = null;
		int articleId = UrlRouter.getArticleId(url);
		boolean isNewsWebViewEnabled = PelbetroApplication.loadFeatureFlags(getActivity())
				.isNewsWebViewEnabled();
		WebServicePOJO serviceListNews = UrlRouter.getServiceByType(getActivity(), "news_lists");

		if (isNewsWebViewEnabled || articleId < 0) {
			WebServicePOJO serviceUsed = UrlRouter.findServiceByUrl(getActivity(), url);

			if (serviceUsed == null) {
				if (serviceListNews != null) {
					intent = ServiceWebActivity.createIntent(getActivity(), serviceListNews, url);
				} else {
					CustomURLWebViewActivity.openCustomTab(getActivity(), url);
					getTracker().trackCategoryClick(categoryId, widgetType, true);
					return;
				}
			} else {
				// a matching service URL is opened in its bottom navigation slot when possible
				if (!UrlRouter.matchesServiceUrl(serviceUsed, url)
						|| !tryOpenInWidget(serviceUsed.getType(), url)) {
					intent = ServiceWebActivity.createIntent(getActivity(), serviceUsed, url);
				} else {
					getTracker().trackCategoryClick(categoryId, widgetType, true);
					return;
				}
			}
		} else {
			intent = new Intent(getActivity(), ArticleSingleActivity.class);
			intent.putExtra("articleId", articleId);

		}

		if (intent != null) {
			openWithTransition(intent, view);
			getTracker().trackCategoryClick(categoryId, widgetType, true);
		}
	}

	@Override
	public void onChildAction(View view, int newsId, int categoryId, int position, String url) {
		Intent intent = null;
		boolean isNewsWebViewEnabled = PelbetroApplication.loadFeatureFlags(view.getContext())
				.isNewsWebViewEnabled();
		WebServicePOJO serviceListNews = UrlRouter.getServiceByType(getActivity(), "news_lists");
		NewsPOJO news = NewsDAO.getNewsById(getContext().getContentResolver(), newsId);

		if (isNewsWebViewEnabled) {
			intent = UrlRouter.createServiceIntent(getActivity(), url);

			if (intent == null) {
				if (serviceListNews != null) {
					intent = ServiceWebActivity.createIntent(getActivity(), serviceListNews, url);
				} else {
					intent = UrlRouter.createIntentForUrl(getActivity(), url);
				}
			}
		} else if (news != null) {
			if (!news.getOpenInWebview()) {
				intent = new Intent(getActivity(), ArticleActivity.class);
				intent.putExtra("articleId", newsId);
				intent.putExtra("categoryId", categoryId);

				if (position < 0) {
					position = NewsDAO.getPositionForNewsId(getActivity()
							.getContentResolver(), newsId, categoryId);
				}

				intent.putExtra("position", Math.max(0, position));
			} else {
				intent = UrlRouter.createServiceIntent(getActivity(), news.getUrl());
			}
		}

		getTracker()
				.trackNewsClick(categoryId, newsId, true);

		if (intent != null) {
			openWithTransition(intent, view);
		} else {
			ToastHelper.INSTANCE.showLongResource(getContext(), R.string.news_cant_open);
		}
	}

	@Override
	public boolean isConnected() {
		return ConnectivityHelper.INSTANCE.isOnline(getActivity());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Read before the new layout, so it holds the old width; e.g. 1080 before rotating and
		// 2340 after triggers the collapse.
		final int width = contentContainer.getWidth();

		contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener removes itself after the first layout, and collapses items only
				// when the width has changed.
				contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (contentContainer.getWidth() != width) {
					updateItemVisibility(false, true);
				}
			}
		});
	}
}
