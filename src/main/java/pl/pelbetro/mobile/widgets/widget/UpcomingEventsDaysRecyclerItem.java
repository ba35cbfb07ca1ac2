/*
 * Shows upcoming events grouped by day, reusing the loading flow of UpcomingEventsRecyclerItem but
 * with a day adapter, a day request and a database query sorted by the "orderr" column. The
 * category color tints the day rows, whether the category is set before or after the adapter is
 * created.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.RequestFuture;

import app.adapter.row.BoundCursorAdapter;
import app.adapter.row.UpcomingDaysAdapter;
import app.api.AppRequest;
import app.widget.request.UpcomingEventsDaysRequest;
import app.assist.ViewEventListener;
import app.core.database.AsyncDatabaseReader;
import app.util2.ConnectivityHelper;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;

public class UpcomingEventsDaysRecyclerItem extends UpcomingEventsRecyclerItem {

    public UpcomingEventsDaysRecyclerItem(Context context, ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);
    }

    @Override
    public BoundCursorAdapter createAdapter(RecyclerView recyclerView) {
        // The category may not be set yet, in which case a null color is passed on.
        String color = getWidgetCategory() != null ? getWidgetCategory().getColor() : null;
        UpcomingDaysAdapter adapter = new UpcomingDaysAdapter(getContext(), null, recyclerView, getWidgetOnClickListener(), color);
        // With a header shown the list is limited to 10 items; otherwise -1 is passed.
        recyclerView.setAdapter(adapter.withItemLimit(showsHeader() ? 10 : -1));
        return adapter;
    }

    @Override
    public AppRequest createLoader(RequestFuture future) {
        return new UpcomingEventsDaysRequest(future, future);
    }

    @Override
    public AsyncDatabaseReader getAsyncDatabaseReader() {
        // Rows are limited to this widget's category and sorted by the "orderr" column in
        // ascending order.
        return new AsyncDatabaseReader(this,
                PelbetroContract.UpcomingEvents.CONTENT_URI,
                PelbetroContract.UpcomingEvents.PROJECTION_ALL,
                "category_id=?",
                new String[]{String.valueOf(getWidgetCategory().getCategoryId())},
                "orderr ASC");
    }

    @Override
    public void setWidgetCategory(WidgetCategoryPOJO category, ViewEventListener viewEventListener) {
        super.setWidgetCategory(category, viewEventListener);
        // If the adapter is created later, it takes the color from createAdapter instead; this
        // call only updates an adapter that already exists.
        if (adapter != null)
            ((UpcomingDaysAdapter) adapter).setDayColor(category.getColor());
    }
}
