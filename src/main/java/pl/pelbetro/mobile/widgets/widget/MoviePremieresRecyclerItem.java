/*
 * Shows upcoming movie premieres for a category as a horizontal cursor list built on the shared
 * list widget. loadData fetches the premiere list with a blocking request and saves it under the
 * category, and getAsyncDatabaseReader reads that category's rows back for the adapter. The
 * MoviePremiereAdapter also receives the category id when the header is bound and the click
 * callback when the category is set.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.TimeUnit;

import app.adapter.row.BoundCursorAdapter;
import app.adapter.row.MoviePremiereAdapter;
import app.widget.request.MoviePremiereRequest;
import app.assist.ViewEventListener;
import app.core.database.AsyncDatabaseReader;
import app.imageloader.ImageCacheManager;
import app.util2.ConnectivityHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.db.dao.widget.MoviePremiereDAO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.model.pojo.widget.MoviePremierePOJO;

public class MoviePremieresRecyclerItem extends CursorRecyclerItem {

    public MoviePremieresRecyclerItem(final Context context, @Nullable final ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);
    }

    @Override
    public int getUpdateDelay() {
        // 3600, in the same unit as the motto widget's six-hour 6 * 60 * 60, so one hour between
        // updates.
        return 60 * 60;
    }

    @Override
    public int getErrorStringRes() {
        return R.string.load_error_movie_premieres;
    }

    @Override
    public int getMinHeightInDp() {
        return 80;
    }

    @Override
    public BoundCursorAdapter createAdapter(final RecyclerView recyclerView) {
        final MoviePremiereAdapter adapter = new MoviePremiereAdapter(getContext(), null, recyclerView, getWidgetOnClickListener());
        // The item cap is 5 while a header is shown, which CursorRecyclerItem always reports;
        // otherwise NO_POSITION is passed in place of a limit.
        recyclerView.setAdapter(adapter.withItemLimit(showsHeader() ? 5 : RecyclerView.NO_POSITION));
        return adapter;
    }

    @Override
    public Pair<Boolean, Boolean> loadData(final Handler mHandler) {
        RequestFuture<MoviePremierePOJO.List> future = RequestFuture.newFuture();

        Request<MoviePremierePOJO.List> request = new MoviePremiereRequest(future, future);
        request.setTag(requestTag);

        ImageCacheManager.getInstance(getContext()).addRequest(request);
        try {
            // The fetched list goes straight to the DAO; a timeout after 5 seconds or a request
            // error ends in the catch with (false, false).
            boolean result = MoviePremiereDAO.saveList(getContext().getContentResolver(), future.get(5, TimeUnit.SECONDS), getWidgetCategory().getCategoryId());
            return new Pair<>(result, result);
        } catch (Exception e) {
            return new Pair<>(false, false);
        }
    }

    @Override
    public void bindHeader() {
        super.bindHeader();
        // Runs after the base header binding so the adapter learns the category id each time the
        // header is bound.
        adapter.setCategoryId(getWidgetCategory().getCategoryId());
    }

    @Override
    public AsyncDatabaseReader getAsyncDatabaseReader() {
        // Reads all premiere columns for rows whose category_id equals this widget's category id.
        return new AsyncDatabaseReader(this, PelbetroContract.MoviePremieres.CONTENT_URI, PelbetroContract.MoviePremieres.PROJECTION_ALL, "category_id=?", new String[]{String.valueOf(getWidgetCategory().getCategoryId())}, null);
    }

    @Override
    public boolean hasContent() {
        return adapter.getCursor() != null && adapter.getCursor().getCount() > 0;
    }

    @Override
    public void setWidgetCategory(final WidgetCategoryPOJO pojo, @Nullable final ViewEventListener widgetOnClickListener) {
        super.setWidgetCategory(pojo, widgetOnClickListener);
        // Uses adapter, so it relies on onCreateView having created it before the category is set.
        adapter.setCallback(widgetOnClickListener);
    }
}
