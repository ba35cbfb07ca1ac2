/*
 * Shows TV news previews in a horizontally scrolling RecyclerView backed by a database cursor, and
 * plays the preview of the item that is most fully visible. loadData fetches the news list through
 * Volley, blocking for up to 5 seconds, and saves it under the widget's category ID with
 * TVNewsDAO; getAsyncDatabaseReader then reads the rows for that same category back into the
 * adapter. createAdapter and getLayoutManager set tvAdapter and linearLayoutManager, which
 * updateVisibleItems relies on. updateVisibleItems runs on attach and each time the accumulated
 * horizontal scroll passes a threshold. Playback is reset when state is saved, and the adapter is
 * released when the widget is hidden.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.TimeUnit;

import app.ui.holder.TvPreviewViewHolder;
import app.adapter.row.BoundCursorAdapter;
import app.adapter.row.TVAdapter;
import app.widget.request.TvNewsRequest;
import app.assist.ViewEventListener;
import app.imageloader.ImageCacheManager;
import app.core.database.AsyncDatabaseReader;
import app.util2.ConnectivityHelper;
import app.util2.ScreenInsets;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.db.dao.widget.TVNewsDAO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.model.pojo.widget.TVNewsPOJO;

public class TVRecyclerItem extends CursorRecyclerItem {
    public TVAdapter tvAdapter;
    public LinearLayoutManager linearLayoutManager;

    public TVRecyclerItem(Context context, ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);
    }

    @Override
    public int getMinHeightInDp() {
        return 60;
    }

    @Override
    public int getErrorStringRes() {
        return R.string.load_error_tv;
    }

    @Override
    public Pair<Boolean, Boolean> loadData(Handler handler) {
        RequestFuture<TVNewsPOJO.List> future = RequestFuture.newFuture();
        Request<TVNewsPOJO.List> request = new TvNewsRequest(future, future);
        request.setTag(this.requestTag);
        ImageCacheManager.getInstance(getContext()).addRequest(request);
        try {
            TVNewsPOJO.List tvPOJOList = future.get(5, TimeUnit.SECONDS);
            boolean anythingSaved = TVNewsDAO.saveList(getContext().getContentResolver(), tvPOJOList, getWidgetCategory().getCategoryId());
            // The same flag serves as both "loaded" and "changed", so a fetch that saved nothing
            // reports no change.
            return new Pair<>(anythingSaved, anythingSaved);
        } catch (Exception e) {
            return new Pair<>(false, false);
        }
    }

    @Override
    public int getUpdateDelay() {
        return 1 * 60 * 60;
    }


    @Override
    public void onAttached() {
        super.onAttached();
        adapter.setCategoryId(getWidgetCategory().getCategoryId());
        updateVisibleItems();
    }

    @Override
    public Parcelable saveState() {
        // Playback of every visible preview is stopped before the base class saves its state.
        deactivateVisibleItems();
        return super.saveState();
    }

    @Override
    public void onHide() {
        super.onHide();
        // The adapter is released after the base class has handled the hide.
        tvAdapter.release();
    }

    @Override
    public BoundCursorAdapter createAdapter(RecyclerView recyclerView) {
        tvAdapter = new TVAdapter(getContext(), null, recyclerView, getWidgetOnClickListener());
        // With a header shown the list is limited to 5 items; otherwise -1 is passed as the limit.
        recyclerView.setAdapter(tvAdapter.withItemLimit(showsHeader() ? 5 : -1));
        return tvAdapter;
    }

    /**
     * Requires linearLayoutManager and tvAdapter to be set, so it must be called only after
     * createAdapter and getLayoutManager.
     */
    public final void updateVisibleItems() {
        // When video is disabled, every visible holder is reset with the flag set to true and
        // nothing is started.
        final boolean noActivations = tvAdapter.isVideoDisabled();
        int firstVisibleListPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleListPosition = linearLayoutManager.findLastVisibleItemPosition();
        // choose completely visible first item
        TvPreviewViewHolder holder = ((TvPreviewViewHolder) recyclerView.findViewHolderForAdapterPosition(firstVisibleListPosition));
        // If the first visible position has no bound holder, which includes the case of an empty
        // list, nothing is started or reset.
        if (holder != null) {
            int firstViewPosition = holder.itemView.getLeft();
            int adapterViewWidth = holder.itemView.getWidth();
            final int completelyVisibleIndex;
            // The first item counts as fully visible unless more than a quarter of it has scrolled
            // off to the left; for example, a 400 px item at left -150 is past 100, so the next
            // item plays, while one at -80 still plays itself.
            if (firstViewPosition < 0 && Math.abs(firstViewPosition) > adapterViewWidth / 4)
                completelyVisibleIndex = firstVisibleListPosition + 1;
            else
                completelyVisibleIndex = firstVisibleListPosition;
            for (int i = firstVisibleListPosition; i <= lastVisibleListPosition; i++) {
                TvPreviewViewHolder holderNew = (TvPreviewViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                if (holderNew != null) {
                    if (noActivations)
                        holderNew.resetPlayback(true);
                    else {
                        if (i == completelyVisibleIndex) {
                            holderNew.startPlayback();
                        } else
                            holderNew.resetPlayback(false);
                    }
                }
            }
        }
    }

    public void deactivateVisibleItems() {
        // saveState can run before getLayoutManager has created the manager, so a missing manager
        // means there is nothing to stop.
        if (linearLayoutManager == null)
            return;
        int firstVisibleListPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleListPosition = linearLayoutManager.findLastVisibleItemPosition();
        for (int i = firstVisibleListPosition; i <= lastVisibleListPosition; i++) {
            TvPreviewViewHolder holderNew = (TvPreviewViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holderNew != null)
                holderNew.resetPlayback(false);
        }
    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        // The manager lays items out horizontally and not reversed, which is the axis the scroll
        // listener below measures with dx.
        linearLayoutManager = new RecyclerAdapterUtils.LinearLayoutAwareLayoutChildrenManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        return linearLayoutManager;
    }

    @Override
    public AsyncDatabaseReader getAsyncDatabaseReader() {
        // Rows are filtered by the widget's category ID, the same key loadData saves them under,
        // and are read in default order because no sort order is given.
        return new AsyncDatabaseReader(this,
                PelbetroContract.TVNews.CONTENT_URI,
                PelbetroContract.TVNews.PROJECTION_ALL,
                "category_id=?",
                new String[]{String.valueOf(getWidgetCategory().getCategoryId())},
                null);
    }

    @Override
    public boolean hasContent() {
        return adapter.getCursor() != null && adapter.getCursor().getCount() > 0;
    }

    @Override
    public View onCreateView() {
        View view = super.onCreateView();
        final int threshold;
        // The threshold is 20 dp on Android O and later when the device is not low on memory, and
        // 40 dp otherwise, so weaker devices re-evaluate playback less often.
        float value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ScreenInsets.isLowMemoryDevice(getContext()) ? 20.0f : 40.0f;
        threshold = ScreenInsets.getInstance(getContext()).dpToPx(value);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public int totalScroll = 0;
            // The start value is far from any real scroll total, so the first scroll event always
            // triggers an update.
            public int lastNotified = -2147483647;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Horizontal deltas are summed, so scrolling back and forth is measured as net
                // distance from the last update.
                totalScroll += dx;
                if (Math.abs(lastNotified - totalScroll) > threshold) {
                    lastNotified = totalScroll;
                    notifyScrolled(TVRecyclerItem.this);
                }
            }
        });
        return view;
    }

    public static void notifyScrolled(TVRecyclerItem rec) {
        rec.updateVisibleItems();
    }

    @Override
    public void setWidgetCategory(WidgetCategoryPOJO category, ViewEventListener viewEventListener) {
        super.setWidgetCategory(category, viewEventListener);
        // The adapter is assumed to exist already, because the listener is handed straight to it
        // as its callback.
        adapter.setCallback(viewEventListener);
    }
}
