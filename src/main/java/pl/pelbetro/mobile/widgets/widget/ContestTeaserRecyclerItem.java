/*
 * Lists the contest teasers for one category from a database cursor, with the header hidden and a
 * fixed minimum height. loadData fetches the list over the network, stores it under the category
 * id and recolours the title from it. onAttached reads the stored list to colour the title again.
 * The stored list also sets the update delay, which is longer once every contest has ended.
 * Clearing the error state also removes the error text's drawables and hides the error button.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.adapter.row.BoundCursorAdapter;
import app.adapter.row.ContestTeaserAdapter;
import app.util2.ConnectivityHelper;
import app.util2.DarkModeHelper;
import app.core.database.AsyncDatabaseReader;
import app.assist.ViewEventListener;
import app.imageloader.ImageCacheManager;
import app.widget.request.ContestTeaserRequest;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.db.dao.widget.ContestTeaserDAO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.model.pojo.widget.ContestTeaserPOJO;

public class ContestTeaserRecyclerItem extends CursorRecyclerItem {
    public ContestTeaserRecyclerItem(Context context, ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);
    }

    @Override
    public boolean isFixedHeight() {
        return true;
    }

    @Override
    public int getMinHeightInDp() {
        return 180;
    }

    @Override
    public int getErrorStringRes() {
        return R.string.load_error_contest_teaser;
    }

    /**
     * Uses the last active teaser's colour in list order, falling back to the first teaser. For
     * example, an inactive "#ff0000" followed by an active "#00ff00" gives "#00ff00".
     */
    private void setTitleColorBasingOnActive(ArrayList<ContestTeaserPOJO> teasers) {
        // In night mode the title is always white whatever the teasers say.
        if (DarkModeHelper.INSTANCE.isSystemNightActive(getResources())) {
            titleView.setTextColor(Color.WHITE);
        } else if (teasers != null) {
            String color = null;
            for (ContestTeaserPOJO contestTeaserPOJO : teasers) {
                if (contestTeaserPOJO.getActive()) {
                    color = contestTeaserPOJO.getColor();
                }
            }
            if (color == null && teasers.size() > 0) {
                color = teasers.get(0).getColor();
            }
            // Any colour that parseColor rejects, including null from an empty list, leaves the
            // title colour unchanged.
            try {
                titleView.setTextColor(Color.parseColor(color));
            } catch (Exception unused) {
            }
        }
    }

    @Override
    public boolean showsHeader() {
        return false;
    }

    @Override
    public Pair<Boolean, Boolean> loadData(Handler handler) {
        RequestFuture<ContestTeaserPOJO.List> future = RequestFuture.newFuture();
        Request<ContestTeaserPOJO.List> contestTeaserRequest = new ContestTeaserRequest(future, future);
        contestTeaserRequest.setTag(requestTag);
        ImageCacheManager.getInstance(getContext()).addRequest(contestTeaserRequest);
        try {
            ContentResolver contentResolver = getContext().getContentResolver();
            // Waits up to 5 seconds. Timeouts, request errors and exceptions while saving or
            // colouring all report (false, false).
            ContestTeaserPOJO.List list = future.get(5L, TimeUnit.SECONDS);
            boolean saveList = ContestTeaserDAO.saveList(contentResolver, list, getWidgetCategory().getCategoryId());
            setTitleColorBasingOnActive(list);
            // Both values of the pair are the save result, so a successful save always counts as
            // changed.
            Boolean valueOf = Boolean.valueOf(saveList);
            return new Pair<>(valueOf, valueOf);
        } catch (Exception unused) {
            Boolean bool = Boolean.FALSE;
            return new Pair<>(bool, bool);
        }
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // The category id is pushed to the adapter on every attach. The title colour comes from
        // stored data without waiting for the network.
        this.adapter.setCategoryId(getWidgetCategory().getCategoryId());
        setTitleColorBasingOnActive(ContestTeaserDAO.getList(getContentResolver(), getWidgetCategory().getCategoryId()));
    }

    @Override
    public BoundCursorAdapter createAdapter(RecyclerView recyclerView) {
        ContestTeaserAdapter contestTeaserAdapter = new ContestTeaserAdapter(getContext(), null, recyclerView, getWidgetOnClickListener());
        // showsHeader returns false in this class, so the limit passed is always -1.
        recyclerView.setAdapter(contestTeaserAdapter.withItemLimit(showsHeader() ? 5 : -1));
        return contestTeaserAdapter;
    }

    @Override
    public AsyncDatabaseReader getAsyncDatabaseReader() {
        // Only rows for this category, ordered ascending by the orderr column.
        return new AsyncDatabaseReader(this, PelbetroContract.ContestTeaser.CONTENT_URI, PelbetroContract.ContestTeaser.PROJECTION_ALL, "category_id=?", new String[]{String.valueOf(getWidgetCategory().getCategoryId())}, "orderr ASC");
    }

    @Override
    public int getUpdateDelay() {
        int delaySeconds = 60;
        ArrayList<ContestTeaserPOJO> list = ContestTeaserDAO.getList(getContentResolver(), getWidgetCategory().getCategoryId());
        if (list != null) {
            int endedCount = 0;
            for (ContestTeaserPOJO teaser : list) {
                if (teaser.getEnded()) {
                    endedCount++;
                }
            }
            // 600 when every teaser has ended, else 60. For example, 3 teasers with 2 ended gives
            // 60. An empty list matches (0 equals 0) and gives 600, while a null list keeps 60.
            if (endedCount == list.size()) {
                delaySeconds = 600;
            }
        }
        return delaySeconds;
    }

    @Override
    public void setWidgetCategory(WidgetCategoryPOJO widgetCategoryPOJO, ViewEventListener viewEventListener) {
        super.setWidgetCategory(widgetCategoryPOJO, viewEventListener);
        // The adapter sends its events to the same listener that was handed to the category.
        this.adapter.setCallback(viewEventListener);
    }

    @Override
    public void clearErrorState() {
        super.clearErrorState();
        // Removes any drawables set around the error text along with the base error state.
        this.errorText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        findViewById(R.id.widget_progress_error_base_error_button).setVisibility(View.GONE);
    }
}
