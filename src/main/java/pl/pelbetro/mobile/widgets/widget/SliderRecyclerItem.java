/*
 * A widget list item showing the slider entries of one widget category. loadData fetches the list
 * over the network and saves it under the category id, and the database reader then queries those
 * rows, sorted by the "orderr" column, for the cursor adapter. With a header the adapter is
 * limited to 5 rows; without one, -1 is passed. The header's more view loses its drawables and
 * padding, and the top bar is hidden.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.TimeUnit;

import app.adapter.row.BoundCursorAdapter;
import app.adapter.row.SliderAdapter;
import app.assist.ViewEventListener;
import app.core.database.AsyncDatabaseReader;
import app.imageloader.ImageCacheManager;
import app.util2.ConnectivityHelper;
import app.widget.request.SliderRequest;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.db.dao.widget.SliderDAO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.model.pojo.widget.SliderPOJO;

public class SliderRecyclerItem extends CursorRecyclerItem {
    public SliderRecyclerItem(Context context, ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);
    }


    @Override
    public Pair<Boolean, Boolean> loadData(Handler handler) {
        // The RequestFuture serves as both listener and error listener, so get() returns either
        // the list or an exception.
        RequestFuture<SliderPOJO.List> future = RequestFuture.newFuture();
        final Request<SliderPOJO.List> request = new SliderRequest(future, future);
        request.setTag(requestTag);
        ImageCacheManager.getInstance(getContext()).addRequest(request);
        try {
            // get() blocks the calling thread for up to 5 seconds. A timeout, a network error or a
            // failed save all end with (false, false); otherwise both halves carry the result of
            // saveList.
            boolean succ = SliderDAO.saveList(getContext().getContentResolver(), future.get(5, TimeUnit.SECONDS), getWidgetCategory().getCategoryId());
            return new Pair<>(succ, succ);
        } catch (Exception e) {
            return new Pair<>(false, false);
        }
    }

    @Override
    public void bindHeader() {
        super.bindHeader();
        adapter.setCategoryId(getWidgetCategory().getCategoryId());
    }

    @Override
    public BoundCursorAdapter createAdapter(RecyclerView view) {
        SliderAdapter sliderAdapter = new SliderAdapter(getContext(), null, view, getWidgetOnClickListener());
        // The header shown means 5 items; no header passes -1 to withItemLimit.
        view.setAdapter(sliderAdapter.withItemLimit(showsHeader() ? 5 : -1));
        return sliderAdapter;
    }


    @Override
    public AsyncDatabaseReader getAsyncDatabaseReader() {
        return new AsyncDatabaseReader(this, PelbetroContract.Slider.CONTENT_URI, PelbetroContract.Slider.PROJECTION_ALL, "category_id=?", new String[]{String.valueOf(getWidgetCategory().getCategoryId())}, "orderr ASC");
    }

    @Override
    public boolean hasContent() {
        // False both before the first cursor arrives (null) and when the category has no rows.
        return adapter.getCursor() != null && adapter.getCursor().getCount() > 0;
    }

    @Override
    public void setWidgetCategory(WidgetCategoryPOJO widgetCategoryPOJO, ViewEventListener widgetOnClickListener) {
        super.setWidgetCategory(widgetCategoryPOJO, widgetOnClickListener);

        // The adapter gets the same listener as its callback after the superclass has stored it.
        adapter.setCallback(widgetOnClickListener);
    }

    @Override
    public void setupHeaderView() {
        super.setupHeaderView();
        moreView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        moreView.setPadding(0, 0, 0, 0);
    }

    @Override
    public View onCreateView() {
        View view = super.onCreateView();
        topBarView.setVisibility(View.GONE);
        return view;
    }

    @Override
    public int getUpdateDelay() {
        return 300;
    }

    @Override
    public int getMinHeightInDp() {
        return 40;
    }

    @Override
    public int getErrorStringRes() {
        return R.string.load_error_news;
    }
}
