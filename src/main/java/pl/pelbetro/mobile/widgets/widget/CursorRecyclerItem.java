/*
 * Base for widget rows that show a category's cursor-backed items in a horizontal RecyclerView
 * under a title bar. onCreateView inflates the layout, installs the layout manager and spacing
 * decoration, then asks the subclass for its adapter through createAdapter. bindHeader later fills
 * the title and, when the category URL maps to a known service, makes the top bar open it. Loaded
 * cursors arrive through onCursorLoaded and are swapped into the adapter, after which any saved
 * scroll position is applied once. The layoutManager field is shared by saveState and
 * restoreScrollState, so both depend on onCreateView having run first.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import app.adapter.row.BaseCursorAdapter;
import app.adapter.row.BoundCursorAdapter;
import app.config.ServerConfig;
import app.config.UrlRouter;
import app.util2.ConnectivityHelper;
import app.util2.DarkModeHelper;
import app.util2.ServiceUtils;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.widgets.PreventDispatchTouchRecyclerView;

public abstract class CursorRecyclerItem extends WidgetCategoryRecyclerItem {
    public PreventDispatchTouchRecyclerView recyclerView;
    public BoundCursorAdapter adapter;
    public RecyclerView.LayoutManager layoutManager;
    public View topBarView;
    public TextView titleView, moreView;
    public FrameLayout belowContainer;

    public CursorRecyclerItem(final Context context, @Nullable final ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);
    }

    /**
     * Builds a new horizontal, non-reversed manager on each call; onCreateView calls it once and
     * keeps the result, so overriding it also changes what saveState records.
     */
    public RecyclerView.LayoutManager getLayoutManager() {
        return new RecyclerAdapterUtils.LinearLayoutAwareLayoutChildrenManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    public abstract BoundCursorAdapter createAdapter(final RecyclerView recyclerView);

    @Override
    public View onCreateView() {
        // Inflated with attachToRoot true, so the returned view is this item itself and the
        // lookups below search the merged layout.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_horizontal_list_merge, this, true);

        recyclerView = view.findViewById(R.id.widget_horizontal_list_recyclerview);
        recyclerView.setFocusable(false);
        recyclerView.setFocusableInTouchMode(false);

        // Kept in a field before being installed because saveState and restoreScrollState read
        // this same instance.
        layoutManager = getLayoutManager();

        recyclerView.addItemDecoration(new RecyclerAdapterUtils.SpacingItemDecoration(getContext(), true));
        recyclerView.setLayoutManager(layoutManager);

        belowContainer = view.findViewById(R.id.widget_horizontal_list_below_container);

        topBarView = view.findViewById(R.id.widget_horizontal_list_top_bar);
        titleView = view.findViewById(R.id.widget_horizontal_list_title);
        moreView = view.findViewById(R.id.widget_horizontal_list_more);

        // The adapter is created only after recyclerView is found, since subclasses receive the
        // list and may attach the adapter to it; the list then takes the adapter's item animator.
        adapter = createAdapter(recyclerView);
        recyclerView.setItemAnimator(adapter.getItemAnimator());

        return view;
    }

    @Override
    public boolean showsHeader() {
        return true;
    }

    /**
     * Reports the top-bar tap with the category's own type and id plus the type of the service
     * resolved from the category URL.
     */
    private void notifyItemClick(final WebServicePOJO result, final View v) {
        getWidgetOnClickListener().onSelectionChanged(v, getWidgetCategory().getType(), getWidgetCategory().getCategoryId(), result.getType());
    }

    @Override
    public boolean dispatchItemTouch(final MotionEvent ev) {
        // The base class sees the event first; the list only gets events it leaves unconsumed.
        boolean consumed = super.dispatchItemTouch(ev);
        // touches below the list's top edge go to the list, shifted into its coordinates
        if (!consumed && ev.getRawY() >= recyclerView.getTop()) {
            // The copy keeps timing, action and meta state but subtracts the list's left and top,
            // e.g. a raw point (300, 500) with the list at (0, 120) reaches the list as (300,
            // 380).
            final MotionEvent copy = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getAction(), ev.getRawX() - recyclerView.getLeft(), ev.getRawY() - recyclerView.getTop(), ev.getMetaState());
            consumed = recyclerView.dispatchTouchEventSuper(copy);
        }
        return consumed;
    }

    @Override
    public void bindHeader() {
        // Title and content description both use the category name upper-cased in the default
        // locale; the description is also trimmed.
        titleView.setText(getWidgetCategory().getFullname().toUpperCase(Locale.getDefault()));
        recyclerView.setContentDescription(getWidgetCategory().getFullname().toUpperCase(Locale.getDefault()).trim());
        // In night mode the title is white; otherwise the category colour string is parsed, and
        // any exception from parsing falls back to tsi_blue.
        if (DarkModeHelper.INSTANCE.isSystemNightActive(getResources())) {
            titleView.setTextColor(Color.WHITE);
        } else {
            try {
                titleView.setTextColor(Color.parseColor(getWidgetCategory().getColor()));
            } catch (Exception e) {
                titleView.setTextColor(getContext().getResources().getColor(R.color.tsi_blue));
            }
        }
        if (getWidgetCategory().getUrl() != null && getWidgetCategory().getUrl().length() > 0) {
            String url = getWidgetCategory().getUrl();
            if (!url.startsWith("http")) url = "https://".concat(ServerConfig.getMobileBaseUrl()).concat(url);
            final WebServicePOJO pojo = UrlRouter.findServiceByUrl(getContext(), url);
            // The more marker and top-bar clicks appear only when the URL resolves to a known
            // service; INVISIBLE keeps the marker's space in the layout.
            if (pojo != null) {
                moreView.setVisibility(View.VISIBLE);
                topBarView.setOnClickListener((l) -> notifyItemClick(pojo, l));
                // Long-press uses the instance-based listener from API 25 (N_MR1) upward and the
                // static helper below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    topBarView.setOnLongClickListener(new ServiceUtils(getPelbetroActivity()).serviceLongClickListener(pojo));
                } else {
                    topBarView.setOnLongClickListener(ServiceUtils.serviceLongClick(getPelbetroActivity(), pojo));
                }
            } else {
                moreView.setVisibility(View.INVISIBLE);
            }
        } else {
            moreView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void loadDeferred(final Handler mHandler, boolean contentChanged) {
        // Cached rows are tried first; only when that fails is a refresh posted to the handler
        // rather than run inline.
        if (!tryLoadCached(false)) mHandler.post(this::refresh);
    }

    @Override
    public Parcelable saveState() {
        return layoutManager.onSaveInstanceState();
    }

    @Override
    public void onCursorLoaded(Cursor data) {
        // The refresh-demanded flag goes along with this swap and is then cleared, so it applies
        // to exactly one cursor.
        getCursorAdapter().swapCursor(data, getRefreshDemanded());
        setRefreshDemanded(false);

        // Restoring is posted to the list so it runs after the swapped data is processed;
        // restoreScrollState clears the saved state, so it is applied once.
        if (getLastSavedState() != null) recyclerView.post(this::restoreScrollState);
    }

    private void restoreScrollState() {
        layoutManager.onRestoreInstanceState(getLastSavedState());
        setLastSavedState(null);
    }

    @Override
    public final void resetData() {
        adapter.stopAllShimmers();
    }

    @Override
    public View getContainerView() {
        return recyclerView;
    }

    public final BaseCursorAdapter getCursorAdapter() {
        return adapter;
    }

    @Override
    public boolean hasContent() {
        // Content means a non-null cursor with at least one row; an empty cursor counts as no
        // content.
        return getCursorAdapter().getCursor() != null && getCursorAdapter().getCursor().getCount() > 0;
    }
}
