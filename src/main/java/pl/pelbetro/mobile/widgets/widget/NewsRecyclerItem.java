/*
 * Displays one news category as a horizontal RecyclerView of items read from the local content
 * provider. loadData fetches the category's list with a blocking wait of up to 5 seconds and saves
 * it through NewsDAO. The rows shown come from the AsyncDatabaseReader query handed to
 * onCursorLoaded, which swaps the adapter cursor and restores a saved scroll position. The header
 * shows the upper-cased category name in the category color. When the category is in the static
 * list of news categories, the header also wires tap and long press on the top bar and may
 * schedule an onboarding hint. Fields created in onCreateView are used by the other methods, so it
 * must have run before them.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.android.volley.toolbox.RequestFuture;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.adapter.row.NewsHorizontalAdapter;
import app.core.database.AsyncDatabaseReader;
import app.assist.ViewEventListener;
import app.imageloader.ImageCacheManager;
import app.api.NewsWidgetRequest;
import app.onboarding.NewsCategoryMoreOnboarding;
import app.util2.ConnectivityHelper;
import app.util2.DarkModeHelper;
import app.util2.ServiceUtils;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.db.dao.NewsDAO;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.NewsPOJO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.widgets.PreventDispatchTouchRecyclerView;

@SuppressLint("ViewConstructor")
public class NewsRecyclerItem extends WidgetCategoryRecyclerItem {

    public PreventDispatchTouchRecyclerView recyclerView;
    public RecyclerAdapterUtils.LinearLayoutAwareLayoutChildrenManager layoutManager;
    public View topBar;

    public TextView titleView;
    public TextView moreView;

    public NewsHorizontalAdapter adapter;

    /**
     * Shared by all instances. It is loaded once, on the first construction, with the categories
     * of type "news", and this class never reloads it.
     */
    public static ArrayList<WidgetCategoryPOJO> categories;

    public NewsRecyclerItem(Context context, ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);

        if (categories == null) {
            categories = WidgetCategoryDAO.getCategoriesWithKnownType(getContext().getContentResolver(),
                    "news");
        }
    }

    @Override
    public boolean dispatchItemTouch(MotionEvent event) {
        boolean handled = super.dispatchItemTouch(event);
        // Only events the base class did not handle, and whose raw Y is at or below the recycler's
        // top, are forwarded, offset by the recycler's left and top.
        if (!handled && event.getRawY() >= recyclerView.getTop()) {
            // shift the event into the recycler view's coordinates
            final MotionEvent shifted = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(),
                    event.getRawX() - recyclerView.getLeft(), event.getRawY() - recyclerView.getTop(), event.getMetaState());
            handled = recyclerView.dispatchTouchEventSuper(shifted);
        }
        return handled;
    }

    @Override
    public void loadDeferred(Handler handler, boolean contentChanged) {
        // When tryLoadCached(false) returns false, showContent is posted so it runs on the
        // handler's thread.
        if (!tryLoadCached(false)) {
            handler.post(this::showContent);
        }
    }

    @Override
    public Pair<Boolean, Boolean> loadData(Handler handler) {
        final RequestFuture<NewsPOJO.List> future = RequestFuture.newFuture();
        final NewsWidgetRequest request = new NewsWidgetRequest(getWidgetCategory().getName(),
                0, future, future);
        request.setTag(requestTag);
        ImageCacheManager.getInstance(getContext()).addRequest(request);
        try {
            final NewsPOJO.List pojo = future.get(5, TimeUnit.SECONDS);
            final ContentResolver contentResolver = getContext().getContentResolver();
            final int categoryId = getWidgetCategory().getCategoryId();
            final boolean outdated = WidgetCategoryDAO.isCategoryOutdated(contentResolver, categoryId);
            final boolean saved = NewsDAO.saveList(contentResolver, pojo, categoryId, true, outdated);
            return new Pair<>(saved, saved);
        } catch (Exception e) {
            return new Pair<>(false, false);
        }
    }

    @Override
    public void bindHeader() {
        titleView.setText(getWidgetCategory().getFullname().toUpperCase(Locale.getDefault()));
        // The content description uses the same upper-cased name, trimmed.
        recyclerView.setContentDescription(
            getWidgetCategory().getFullname().toUpperCase(Locale.getDefault()).trim());

        if (DarkModeHelper.INSTANCE.isSystemNightActive(getResources())) {
            titleView.setTextColor(Color.WHITE);
        } else {
            // Color.parseColor throws on a string it cannot parse; any exception falls back to
            // tsi_blue.
            try {
                titleView.setTextColor(Color.parseColor(getWidgetCategory().getColor()));
            } catch (Exception e) {
                titleView.setTextColor(getContext().getResources().getColor(R.color.tsi_blue));
            }
        }
        // The position is -1 when the category is missing from the static list. Then no listeners
        // are set here, and the more view becomes INVISIBLE, which keeps its space in the layout.
        final int categoryPosition = categories.indexOf(getWidgetCategory());
        if (categoryPosition >= 0) {
            topBar.setOnClickListener(v -> onMoreClick(categoryPosition, v));
            final View.OnLongClickListener longPressHandler;
            // API level 25 and above use the instance-based long-click listener; older levels use
            // the static variant.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
                longPressHandler = new ServiceUtils(getPelbetroActivity()).categoryLongClickListener(getWidgetCategory());
            } else {
                longPressHandler = ServiceUtils.newsCategoryLongClick(getPelbetroActivity(), getWidgetCategory());
            }
            topBar.setOnLongClickListener(longPressHandler);
            moreView.setVisibility(View.VISIBLE);
            moreView.setTag("TAG_MORE_NEWS_VIEW");
            if (NewsCategoryMoreOnboarding.isEligible((WidgetCategoryActivity) getPelbetroActivity())) {
                // The hint is delayed by 1.5 s, and showHelp checks the activity again because it
                // may have finished in the meantime.
                postDelayed(() -> showHelp(), 1500);
            }
        } else {
            moreView.setVisibility(View.INVISIBLE);
        }
    }

    private void showHelp() {
        if (getPelbetroActivity() != null && !getPelbetroActivity().isFinishing()
                && getPelbetroActivity() instanceof WidgetCategoryActivity) {
            NewsCategoryMoreOnboarding.show((WidgetCategoryActivity) getPelbetroActivity());
        }
    }

    private void onMoreClick(int categoryPosition, View view) {
        getWidgetOnClickListener().onSwipe(view, getWidgetCategory().getCategoryId(), categoryPosition);
    }

    @Override
    public Parcelable saveState() {
        return layoutManager.onSaveInstanceState();
    }

    /**
     * Cleared after use, so a later cursor load does not jump back to the old position.
     */
    private void restoreScrollState() {
        layoutManager.onRestoreInstanceState(getLastSavedState());
        setLastSavedState(null);
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        // The refresh flag is passed to the adapter and then cleared, so only the first load after
        // a refresh sees it. Restoring is posted so it runs after the recycler has taken in the
        // new data.
        adapter.swapCursor(cursor, getRefreshDemanded());
        setRefreshDemanded(false);
        if (getLastSavedState() != null) {
            recyclerView.post(this::restoreScrollState);
        }
    }

    @Override
    public void resetData() {
        adapter.changeCursor(null);
    }

    @Override
    public AsyncDatabaseReader getAsyncDatabaseReader() {
        // Selects only this category's rows that are visible on the main page, newest first and
        // then by weight.
        final String selection = "category_id=? AND visible_on_mainpage=?";
        final String[] selectionArgs = new String[] {
                String.valueOf(getWidgetCategory().getCategoryId()),
                String.valueOf(1),
        };
        final String order = "newest DESC, weight DESC";
        return new AsyncDatabaseReader(this, PelbetroContract.News.CONTENT_URI, PelbetroContract.News.PROJECTION_ALL,
                selection, selectionArgs, order);
    }

    @Override
    public View getContainerView() {
        return recyclerView;
    }

    @Override
    public boolean hasContent() {
        // Nothing counts as content until a cursor with at least one row is set.
        return adapter.getCursor() != null && adapter.getCursor().getCount() > 0;
    }

    @Override
    public void setWidgetCategory(WidgetCategoryPOJO widgetCategory, ViewEventListener listener) {
        super.setWidgetCategory(widgetCategory, listener);

        adapter.setCallback(listener);
    }

    @Override
    public View onCreateView() {
        final View result = LayoutInflater.from(getContext())
                .inflate(R.layout.widget_horizontal_list_merge, this, true);
        recyclerView = result.findViewById(R.id.widget_horizontal_list_recyclerview);
        recyclerView.setFocusable(false);
        recyclerView.setFocusableInTouchMode(false);
        layoutManager = new RecyclerAdapterUtils.LinearLayoutAwareLayoutChildrenManager(getContext(),
            0, false);
        recyclerView.addItemDecoration(new RecyclerAdapterUtils.SpacingItemDecoration(getContext(), true));
        recyclerView.setLayoutManager(layoutManager);
        topBar = result.findViewById(R.id.widget_horizontal_list_top_bar);
        titleView = result.findViewById(R.id.widget_horizontal_list_title);
        moreView = result.findViewById(R.id.widget_horizontal_list_more);

        adapter = new NewsHorizontalAdapter(getContext(), null, recyclerView);
        recyclerView.setItemAnimator(adapter.getItemAnimator());
        // showsHeader always returns true here, so the adapter is limited to 5 items.
        recyclerView.setAdapter(adapter.withItemLimit(showsHeader() ? 5 : -1));

        return result;
    }

    @Override
    public boolean showsHeader() {
        return true;
    }

    @Override
    public int getErrorStringRes() {
        return R.string.load_error_news;
    }

    @Override
    public int getMinHeightInDp() {
        return 60;
    }

    @Override
    public int getUpdateDelay() {
        return 120;
    }
}
