/*
 * Shows a single poll in a card on the category page. loadData fetches the category's poll with a
 * blocking wait of up to 5 seconds, saves it with PollDAO and keeps it in poll only if the save
 * succeeded. onCursorLoaded parses the first row of the poll query and rebinds unless the layout
 * already shows a poll with the same id. bindPoll hands the poll to PollWidgetLayout and calls
 * onPostBind after the next global layout. When the card scrolls into view it plays a
 * scale-and-fade animation; if the card is not yet visible, the animation is deferred through
 * animateOnShow until onPostBind.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.android.volley.toolbox.RequestFuture;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.core.database.AsyncDatabaseReader;
import app.imageloader.ImageCacheManager;
import app.api.PollRequest;
import app.util2.ConnectivityHelper;
import app.util2.DarkModeHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.db.dao.PollDAO;
import pl.pelbetro.mobile.model.pojo.PollPOJO;
import pl.pelbetro.mobile.widgets.WidgetCategoryFastScrollView;
import pl.pelbetro.mobile.widgets.bounded.BoundedCardViewLayout;
import pl.pelbetro.mobile.widgets.poll.PollWidgetLayout;

public class PollRecyclerItem extends WidgetCategoryRecyclerItem {

    public PollWidgetLayout pollLayout;
    public BoundedCardViewLayout cardLayout;
    public TextView titleView;
    public PollPOJO poll;

    /**
     * Set once the animation has run or been scheduled; this class never clears it, so the
     * animation plays at most once per instance.
     */
    public boolean pendingAnimation = false;
    public boolean animateOnShow = false;

    public PollRecyclerItem(Context context, ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);
    }

    public static PollWidgetLayout getPollLayout(PollRecyclerItem item) {
        return item.pollLayout;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void resetData() {
        //empty
    }

    @Override
    public void loadDeferred(Handler handler, boolean contentChanged) {
        if (!tryLoadCached(false)) {
            handler.post(this::bindPoll);
        }
    }

    @Override
    public Pair<Boolean, Boolean> loadData(Handler handler) {
        final RequestFuture<PollPOJO> future = RequestFuture.newFuture();
        final PollRequest request = new PollRequest(getWidgetCategory().getCategoryId(), true,
                future, future);
        request.setTag(requestTag);
        ImageCacheManager.getInstance(getContext()).addRequest(request);
        try {
            // The poll is kept only when saving succeeds, so a failed save leaves the previous
            // poll in place. Timeouts and other exceptions give (false, false).
            final PollPOJO pojo = future.get(5, TimeUnit.SECONDS);
            final boolean result = PollDAO.savePoll(getContext().getContentResolver(), pojo,
                    getWidgetCategory().getCategoryId());
            if (result) {
                poll = pojo;
            }
            return new Pair<>(result, result);
        } catch (Exception e) {
            return new Pair<>(false, false);
        }
    }

    @Override
    public int getDisplayCount() {
        // Returns zero until a poll is held; otherwise it defers to the base class count.
        if (poll == null) {
            return 0;
        }
        return super.getDisplayCount();
    }

    @Override
    public void bindHeader() {
        titleView.setText(getWidgetCategory().getFullname().toUpperCase(Locale.getDefault()));
        if (DarkModeHelper.INSTANCE.isSystemNightActive(getResources())) {
            titleView.setTextColor(Color.WHITE);
        } else {
            try {
                titleView.setTextColor(Color.parseColor(getWidgetCategory().getColor()));
            } catch (Exception e) {
                titleView.setTextColor(getContext().getResources().getColor(R.color.tsi_blue));
            }
        }

        final int categoryId = getWidgetCategory().getCategoryId();
        // The cast assumes the activity's application is a PelbetroApplication.
        pollLayout.bindToHomeCategory(
                ((PelbetroApplication) getPelbetroActivity().getApplication()).getTracker(),
                getTrackingInterface(), categoryId);
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        // The cursor is closed on every path, including the early return when the same poll id is
        // already bound. Only the first row is read. If parsing returns null, poll becomes null
        // and bindPoll returns without binding.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                final PollPOJO parsed = PollDAO.parseCursorToPOJO(cursor, getContext().getContentResolver());
                if (parsed != null && pollLayout.poll != null && parsed.getId() == pollLayout.poll.getId()) {
                    cursor.close();
                    return;
                }
                poll = parsed;
                bindPoll();
            }
            cursor.close();
        }
    }

    /**
     * Starts transparent at 80% scale and animates to full size and opacity over 300 ms. Clearing
     * animateOnShow stops onPostBind from replaying it.
     */
    public final void animateIn() {
        getContainerView().setAlpha(0f);
        getContainerView().setScaleX(0.8f);
        getContainerView().setScaleY(0.8f);
        getContainerView().animate().setDuration(300).scaleX(1f).scaleY(1f).alpha(1f).start();
        pendingAnimation = true;
        animateOnShow = false;
    }

    public final void bindPoll() {
        if (!hasContent()) {
            return;
        }
        pollLayout.setPoll(poll, getContext().getContentResolver());
        // The listener removes itself on its first callback, so onPostBind runs once per bindPoll.
        pollLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getPollLayout(PollRecyclerItem.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onPostBind();
            }
        });
    }

    @Override
    public void updateWidgetData(Cursor c) {
        // An empty cursor is closed here. A non-empty one goes to onCursorLoaded, which closes it.
        if (c != null) {
            if (c.getCount() > 0) {
                onCursorLoaded(c);
            } else {
                c.close();
            }
        }
    }

    @Override
    public void onScrollViewScrolled(WidgetCategoryFastScrollView view, int x, int y, int oldX, int oldY) {
        // Fires when no animation is pending, the item is visible and the bottom of the scroll
        // view reaches the item's top. For example, scrollY 400 plus height 800 gives 1200, which
        // is at least a top of 1100, so it fires. If the card is not visible yet, the animation is
        // only flagged for onPostBind.
        if (!pendingAnimation && isVisibleOnScreen() && view.getScrollY() + view.getHeight() >= getTop()) {
            if (getContainerView().getVisibility() != View.VISIBLE) {
                animateOnShow = true;
                pendingAnimation = true;
            } else {
                animateIn();
            }
        }
    }

    @Override
    public AsyncDatabaseReader getAsyncDatabaseReader() {
        // Matches every poll row for this category in no set order; onCursorLoaded reads the first
        // row only.
        final String selection = "category_id=?";
        final String[] selectionArg = new String[]{String.valueOf(getWidgetCategory().getCategoryId())};
        return new AsyncDatabaseReader(this, PelbetroContract.Poll.CONTENT_URI, PelbetroContract.Poll.PROJECTION_ALL,
                selection, selectionArg, null);
    }

    @Override
    public View getContainerView() {
        return cardLayout;
    }

    @Override
    public boolean hasContent() {
        return poll != null;
    }

    @Override
    public void onPostBind() {
        super.onPostBind();
        if (animateOnShow) {
            animateIn();
        }
    }

    @Override
    public View onCreateView() {
        pollLayout = new PollWidgetLayout(getContext());
        // The card is found inside the poll layout. The full-size, centered progress/error layout
        // is added after the poll layout.
        cardLayout = pollLayout.findViewById(R.id.widget_poll_content_frame);
        addView(pollLayout);
        cardLayout.setCardBackgroundColor(getResources().getColor(R.color.poll_background_main_page));
        cardLayout.findViewById(R.id.included_poll_layout).setBackgroundColor(getResources().getColor(R.color.poll_background_main_page));
        titleView = findViewById(R.id.widget_poll_title);
        final RelativeLayout errorLoadingLayout = new RelativeLayout(getContext());
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        errorLoadingLayout.setLayoutParams(layoutParams);
        LayoutInflater.from(getContext()).inflate(R.layout.widget_progress_error_base_merge, errorLoadingLayout, true);
        addView(errorLoadingLayout);
        return pollLayout;
    }

    @Override
    public int getErrorStringRes() {
        return R.string.load_error_poll;
    }

    @Override
    public int getMinHeightInDp() {
        return 180;
    }

    @Override
    public int getUpdateDelay() {
        return 4 * 60 * 60;
    }
}
