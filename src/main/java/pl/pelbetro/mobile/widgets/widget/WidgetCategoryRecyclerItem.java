/*
 * Shows one category block of a list: it reads cached rows from the database, keeps refreshing
 * them from the network on a single-thread scheduled executor, and switches between progress,
 * content and error views. loadData starts the cycle through updateTitleAndLoad, which calls
 * loadFromDatabase and then startRefresh. The database reader reports back through
 * updateWidgetData, and each background pass calls the subclass's loadData(Handler) and then
 * loadDeferred. The state field makes showContent, showError and showProgress skip repeats, while
 * refreshing and the executor are shared between the UI thread and the refresh thread.
 * takeSavedState and release cancel the read and the refresh loop when the item leaves the screen.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.analytics.tracking.EventTracker;
import app.animation.FabAnimations;
import app.core.database.AsyncDatabaseReader;
import app.assist.ViewEventListener;
import app.util2.ToastHelper;
import app.util2.ConnectivityHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.widgets.WidgetCategoryFastScrollView;

public abstract class WidgetCategoryRecyclerItem extends FrameLayout implements AsyncDatabaseReader.Callback, ConnectivityHelper.NetworkChangeListener, WidgetCategoryFastScrollView.ScrollViewListener {

    /**
     * The show methods return early when state already holds their target, so each transition runs
     * once. STATE_INITIAL marks an item that has not settled on a state, or whose error was
     * cleared by loadData.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_CONTENT = 0;
    private static final int STATE_PROGRESS = 1;
    private final static int STATE_INITIAL = -2;

    public Context context;
    /**
     * updateTitleAndLoad sets this to "WIDGET_CATEGORY_" plus the category name, or to a fixed
     * internal tag when no category is set.
     */
    public String requestTag = "";
    public View containerView = null;
    public WidgetCategoryPOJO widgetCategory = null;
    public int state = STATE_INITIAL;

    public TextView errorText = null;
    public Button refreshButton = null;
    public ProgressBar progressBar = null;
    public View errorContainer = null;
    public View attachedSeparator = null;
    /**
     * Replaced on every startRefresh call after the previous executor has been shut down.
     */
    public ScheduledExecutorService executor;
    public ScheduledFuture scheduledFuture = null;
    public Parcelable lastSavedState = null;
    public AsyncDatabaseReader databaseReader = null;
    /**
     * Has three states: null before the first loadData, true after it, and false after
     * takeSavedState, which lets the next loadData run again without force.
     */
    public Boolean loaded = null;
    /**
     * Set by refresh and cleared when startRefresh finds no connection; it is read through
     * getRefreshDemanded.
     */
    public boolean refreshDemanded = false;
    public boolean online = true;
    public PelbetroActivity activity = null;
    /**
     * Held weakly so the item does not keep the listener alive. loadData tells it about a missing
     * connection, and clear drops it.
     */
    public WeakReference<ConnectivityHelper.NetworkChangeListener> listenerRef = new WeakReference<>(null);
    public EventTracker trackingInterface = null;
    /**
     * The row count of the last cursor passed to updateWidgetData. It stays -1 until the first
     * cursor arrives, which keeps an empty first result from showing the error.
     */
    public int lastCount = -1;
    public ViewEventListener widgetOnClickListener;
    /**
     * Volatile because updateRefreshing writes it on the refresh thread and cancelRefresh reads it
     * on the caller's thread.
     */
    public volatile boolean refreshing = false;

    /**
     * Called once from init during construction. Its return value is ignored; the views are found
     * afterwards through getContainerView and bindViews.
     */
    public abstract View onCreateView();

    /**
     * Receives the rows read from the database, or null from clear so the bound rows are dropped.
     */
    public abstract void onCursorLoaded(Cursor cursor);

    /**
     * Binds the category header (title, colour, "more" link); items without one keep this no-op.
     */
    public void bindHeader() {
    }

    /**
     * Releases what the bound data holds (cursor, players); nothing by default.
     */
    public void resetData() {
    }

    public abstract boolean hasContent();

    /**
     * In seconds. startRefresh multiplies it by 1000 to get the loop period, and getRefreshDelay
     * compares it with the stored update time.
     */
    public abstract int getUpdateDelay();

    /**
     * A string resource id for the error text; showError hides the text when this is zero or less.
     */
    public abstract int getErrorStringRes();

    public abstract View getContainerView();

    /**
     * A value above 0 makes init set a minimum height, converted from dp to pixels, but only for
     * items that are not embedded.
     */
    public int getMinHeightInDp() {
        return 0;
    }

    /**
     * Embedded items have no progress or error views: bindViews skips them, and the show methods
     * only toggle the container's visibility.
     */
    public boolean isEmbedded() {
        return false;
    }

    /**
     * Runs on the refresh thread. The first flag tells whether the fetch succeeded and the second
     * whether the content changed; refreshInBackground acts on both.
     */
    public abstract Pair<Boolean, Boolean> loadData(Handler handler);

    public abstract void loadDeferred(Handler handler, boolean contentChanged);

    /**
     * loadFromDatabase calls this for every new read and executes the result, so each call must
     * return a reader that has not run yet. Null means the item keeps nothing in the database.
     */
    public AsyncDatabaseReader getAsyncDatabaseReader() {
        return null;
    }

    /**
     * When true, showProgress shows the content instead of the spinner.
     */
    public boolean shouldShowContent() {
        return false;
    }

    /**
     * When true, an empty cursor is handed to onCursorLoaded instead of being closed; see
     * updateWidgetData.
     */
    public boolean allowsEmpty() {
        return false;
    }

    /**
     * True for the blocks that take no room until they have something to show (ads and the
     * optional blocks): the screen keeps them attached after a block on screen and refreshes them
     * wherever they are.
     */
    public boolean isAd() {
        return isEmbedded();
    }

    /**
     * Needs a full name with at least one character that is not blank.
     */
    public boolean hasTitle() {
        return widgetCategory != null && widgetCategory.getFullname() != null && widgetCategory.getFullname().trim().length() > 0;
    }

    /**
     * True when the list inside shows a header and so is limited to a preview of its rows.
     */
    public boolean showsHeader() {
        return false;
    }

    public boolean isFixedHeight() {
        return false;
    }

    /**
     * The room the item takes on screen, in pixels; 0 while it is hidden.
     */
    public int getDisplayCount() {
        // A hidden item reports 0, so it adds no height when the host sums the items.
        return getVisibility() == GONE ? 0 : getMeasuredHeight();
    }

    public boolean isVisibleOnScreen() {
        return isShown();
    }

    /**
     * Runs after the content was bound to the views; shows it.
     */
    public void onPostBind() {
        showContent();
    }

    /**
     * Runs each time the item is attached to the visible part of the list.
     */
    public void onAttached() {
    }

    /**
     * Runs when the item is released for good; frees players and web views.
     */
    public void onHide() {
    }

    public void onPageLoaded(boolean loaded) {
    }

    /**
     * Runs when a refresh is demanded, before the data is fetched again.
     */
    public void onRefresh() {
    }

    public void setupHeaderView() {
    }

    public void hideExtras() {
    }

    /**
     * Runs when an earlier error state is dropped before loading again.
     */
    public void clearErrorState() {
    }

    public void showWidget() {
        // The container is shown along with the item. hideWidget, by contrast, leaves the
        // container's visibility unchanged.
        setVisibility(VISIBLE);
        getContainerView().setVisibility(VISIBLE);
        if (attachedSeparator != null) {
            attachedSeparator.setVisibility(VISIBLE);
        }
    }

    public void hideWidget() {
        setVisibility(GONE);
        if (attachedSeparator != null) {
            attachedSeparator.setVisibility(GONE);
        }
    }

    /**
     * Shows the error when there is nothing to show, the content otherwise (both on the view's
     * thread); true when the error was shown.
     */
    public boolean showErrorIfNeeded(boolean immediate) {
        if (hasContent()) {
            post(() -> showContent(immediate));
            return false;
        }
        post(() -> showError(immediate));
        return true;
    }

    /**
     * Does nothing by default; subclasses may override to react to scrolling.
     *
     * @param x    horizontal scroll offset
     * @param y    vertical scroll offset
     * @param oldx old horizontal scroll offset
     * @param oldy old vertical scroll offset
     */
    @Override
    public void onScrollViewScrolled(WidgetCategoryFastScrollView view, int x, int y, int oldx, int oldy) {
    }

    /**
     * The state to keep while the item is off screen; none by default.
     */
    public Parcelable saveState() {
        return null;
    }

    /**
     * Returns false without dispatching, so ordinary touch dispatch never reaches the children.
     * Touches arrive only through dispatchItemTouch, which calls the FrameLayout dispatch
     * directly.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    public boolean dispatchTouchEventSuper(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A touch the host routes to this item, in the item's coordinates.
     */
    public boolean dispatchItemTouch(MotionEvent ev) {
        return dispatchTouchEventSuper(ev);
    }

    public WidgetCategoryRecyclerItem(Context context) {
        super(context);
        init(context);
    }

    public WidgetCategoryRecyclerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WidgetCategoryRecyclerItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Stores the listener that loadData tells when the device is offline; the other constructors
     * leave it empty.
     */
    public WidgetCategoryRecyclerItem(Context context, ConnectivityHelper.NetworkChangeListener listener) {
        super(context);
        this.listenerRef = new WeakReference<>(listener);
        init(context);
    }

    /**
     * Null cursors are ignored. With 5 rows, onCursorLoaded gets the cursor and hasContent then
     * picks content or error. With 0 rows and allowsEmpty false, the cursor is closed and the view
     * is left as it is. With 0 rows and allowsEmpty true, an empty first result (lastCount -1)
     * changes nothing, while a later empty one shows the error unless hasContent holds.
     */
    @Override
    public void updateWidgetData(Cursor c) {
        if (c != null) {
            int count = c.getCount();
            boolean considerCursorEmpty = allowsEmpty() && count == 0;
            if (count > 0 || considerCursorEmpty) {
                onCursorLoaded(c);
                if (hasContent()) {
                    showContent();
                } else if (considerCursorEmpty) {
                    if (lastCount >= 0) {
                        showError();
                    }
                } else {
                    showError();
                }
            } else {
                // The cursor is closed here only; on the other paths it goes to onCursorLoaded and
                // is not closed in this method.
                c.close();
            }
            lastCount = count;
        }
    }

    public final void startRefresh() {
        if (getWidgetCategory() == null) {
            return;
        }

        // new Handler() binds to the calling thread's Looper, so startRefresh must run on a thread
        // that has one. Background passes post their UI work back through this handler.
        final Handler handler = new Handler();
        final Runnable refreshRunnable = () -> refreshInBackground(handler);

        if (isConnected()) {
            // With an update delay of 60: stale data gives a refresh delay of 0, so the first pass
            // starts after the 200 ms floor. Fresh data gives a first pass after 60000 ms. After
            // that, a pass runs every 60000 ms.
            int delay = Math.max(getRefreshDelay() * 1000, 200);
            // A fresh single-thread executor is made on every call, so the previous one is shut
            // down first, letting a run in progress finish, to keep one refresh loop running.
            if (executor != null) {
                executor.shutdown();
            }
            // With one thread and one periodic task, passes never overlap; a pass that runs long
            // only delays the next one.
            executor = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardOldestPolicy());
            scheduledFuture = executor.scheduleAtFixedRate(refreshRunnable, delay, getUpdateDelay() * 1000, TimeUnit.MILLISECONDS);
        } else {
            // Offline, no loop is started, and the error appears only when there is nothing else
            // to keep on screen.
            if (!hasContent()) {
                showError();
            }
            setRefreshDemanded(false);
        }
    }

    public int getRefreshDelay() {
        final int updateDelay = getUpdateDelay();
        return WidgetCategoryDAO.isCategoryUpdateTimeOlderThan(getContext().getContentResolver(), getWidgetCategory().getCategoryId(), getUpdateDelay()) ? 0 : updateDelay;
    }

    private void refreshInBackground(final Handler handler) {
        // Marks a pass as running so that cancelRefresh only cancels the future and does not
        // interrupt this pass.
        updateRefreshing(true);
        // Connectivity is checked on every pass because the loop keeps running after the network
        // drops.
        if (ConnectivityHelper.INSTANCE.isOnline(getContext())) {
            final Pair<Boolean, Boolean> backgroundQueryResult = loadData(handler);
            // When the first flag is true, the update time is stored and loadDeferred gets the
            // second flag as its contentChanged argument. When it is false, the item is treated as
            // disconnected.
            if (backgroundQueryResult.first) {
                WidgetCategoryDAO.updateCategoryLastUpdateTime(getContext().getContentResolver(), getWidgetCategory().getCategoryId(), new Date());
                loadDeferred(handler, backgroundQueryResult.second);
                // Each branch ends the pass this way; if cancelRefresh cancelled the future
                // meanwhile, this is where the executor gets shut down.
                updateRefreshing(false);
            } else {
                // Posted so that onDisconnected runs on the starting thread, where it may show the
                // error.
                handler.post(this::onDisconnected);
                updateRefreshing(false);
            }
        } else {
            // When the device is offline during a pass, the click listener is told through
            // onDismissed.
            handler.post(this::notifyDismissed);
            updateRefreshing(false);
        }
    }

    private void notifyDismissed() {
        if (getWidgetOnClickListener() != null) {
            getWidgetOnClickListener().onDismissed();
        }
    }

    private ScheduledFuture getScheduledExecutorsFuture() {
        return scheduledFuture;
    }

    /**
     * Releases the bound data, then passes a null cursor so the subclass drops its rows, then
     * detaches the listener.
     */
    public void clear() {
        resetData();
        onCursorLoaded(null);
        listenerRef = new WeakReference<>(null);
    }

    public void refresh() {
        onRefresh();
        setRefreshDemanded(true);
        // Stops the running read and the old loop before startRefresh builds a new executor. Its
        // first pass waits for getRefreshDelay, which is 200 ms when the stored data is stale.
        cancelLoading(true);
        startRefresh();
    }

    /**
     * Reads the cached rows from the database. True when a read is under way after the call,
     * false when the item keeps nothing in the database. A forced call drops a running read first.
     */
    public final boolean tryLoadCached(boolean force) {
        if (force && databaseReader != null) {
            // cancel(true) may interrupt the read; clearing the reference makes loadFromDatabase
            // fetch a new reader.
            databaseReader.cancel(true);
            databaseReader = null;
        }
        return loadFromDatabase();
    }

    /**
     * With no reader, one is fetched and started. If the reader is still running, nothing new
     * starts and true is returned. If it has finished, a new reader replaces it, because an
     * AsyncTask runs only once.
     */
    public final boolean loadFromDatabase() {
        boolean reloadAsync = true;
        if (databaseReader == null) {
            databaseReader = getAsyncDatabaseReader();
            reloadAsync = false;
        }
        if (databaseReader != null) {
            if (databaseReader.getStatus() == AsyncTask.Status.RUNNING) {
                return true;
            }
            if (reloadAsync) {
                databaseReader = getAsyncDatabaseReader();
            }
            databaseReader.execute();
        }
        return databaseReader != null;
    }

    /**
     * Passes no force, so loadData does work only when the item is not loaded, for example after
     * takeSavedState.
     */
    public void restoreState(Parcelable savedState) {
        loadData(savedState, false);
        onAttached();
    }

    /**
     * Stops loading for good and frees what the item holds; called when its screen goes away.
     */
    public void release() {
        cancelLoading(true);
        onHide();
    }

    /**
     * Runs only when the item was never loaded, its state was taken, or force is set; otherwise a
     * repeated call does nothing. The saved state is stored first so that onConnected can pass it
     * back later.
     */
    public final void loadData(Parcelable savedState, boolean force) {
        if (loaded == null || !loaded || force) {
            setLastSavedState(savedState);

            if (errorContainer != null) {
                errorContainer.setAlpha(0f);
                errorContainer.setVisibility(View.INVISIBLE);
                // Moving off ERROR lets a later showError run; without it, showError's early
                // return would skip the transition.
                if (state == STATE_ERROR) {
                    state = STATE_INITIAL;
                }
                clearErrorState();
            }

            online = ConnectivityHelper.INSTANCE.isOnline(context);
            // Offline with nothing to show gives the error. Existing content is shown whatever the
            // network does. Otherwise the spinner stays until the cached read or the refresh
            // brings data.
            if (!online && !hasContent()) {
                showError(true);
            } else if (hasContent()) {
                showContent(true);
            } else {
                showProgress(true);
            }

            bindHeader();
            updateTitleAndLoad();

            // Set only after updateTitleAndLoad has started the read and the refresh loop.
            loaded = true;
            if (!online && listenerRef.get() != null) {
                listenerRef.get().onDisconnected();
            }
        }
    }

    /**
     * Called with true when a pass starts and false when it ends. Ending a pass whose future was
     * cancelled shuts the executor down, and only then does this return true.
     */
    public boolean updateRefreshing(boolean updated) {
        boolean shutdown = false;
        if (!updated && refreshing) {
            if (scheduledFuture != null && scheduledFuture.isCancelled() && getScheduledExecutorsFuture() != null && getScheduledExecutorsFuture().isCancelled()) {
                if (executor != null) {
                    executor.shutdownNow();
                    shutdown = true;
                }
            }
        }
        refreshing = updated;
        return shutdown;
    }

    /**
     * When no pass is running, the executor stops at once. During a pass, the future is cancelled
     * without interrupting; the pass completes, and updateRefreshing(false) then shuts the
     * executor down.
     */
    public final void cancelRefresh() {
        if (executor != null) {
            if (!refreshing) {
                executor.shutdownNow();
            } else if (scheduledFuture != null) {
                scheduledFuture.cancel(false);
            }
        }
    }

    /**
     * Stops earlier animations so their end listeners cannot hide or show views after the new
     * transition has begun.
     */
    public final void clearAnimations() {
        if (!isEmbedded() && progressBar != null) {
            progressBar.clearAnimation();
            errorContainer.clearAnimation();
        }
        getContainerView().clearAnimation();
    }

    public void showContent() {
        showContent(false);
    }

    public void showContent(boolean immediate) {
        if (state == STATE_CONTENT) {
            return;
        }
        state = STATE_CONTENT;
        if (attachedSeparator != null) {
            attachedSeparator.setVisibility(View.VISIBLE);
        }
        if (isEmbedded()) {
            getContainerView().setVisibility(View.VISIBLE);
        } else if (progressBar != null && errorContainer != null) {
            clearAnimations();

            // A container already at full alpha jumps with duration 0. Otherwise, over 200 ms the
            // progress and error views shrink to 0.8 and fade out, and the container fades in
            // after a 200 ms start delay.
            long duration = immediate || getContainerView().getAlpha() == 1f ? 0 : 200;
            progressBar.animate().setDuration(duration).alpha(0f).scaleX(.8f).scaleY(.8f).setListener(FabAnimations.createHideOnEndListener(progressBar)).start();
            errorContainer.animate().setDuration(duration).alpha(0f).scaleX(.8f).scaleY(.8f).setListener(FabAnimations.createHideOnEndListener(errorContainer)).start();
            getContainerView().animate().setDuration(duration).alpha(1f).setStartDelay(duration).setListener(FabAnimations.createShowOnStartListener(getContainerView())).start();
        }
    }

    public void showError() {
        showError(false);
    }

    public void showError(boolean immediate) {
        if (state == STATE_ERROR) {
            return;
        }
        state = STATE_ERROR;
        if (attachedSeparator != null) {
            attachedSeparator.setVisibility(isEmbedded() ? GONE : VISIBLE);
        }
        if (isEmbedded() || (progressBar != null && errorContainer != null)) {
            if (isEmbedded()) {
                getContainerView().setVisibility(GONE);
            } else {
                clearAnimations();

                // An error view already at full alpha makes the switch instant. Otherwise the
                // error fades in after the 200 ms hide of the spinner and the container.
                long duration = immediate || errorContainer.getAlpha() == 1f ? 0 : 200;
                int errorString = getErrorStringRes();
                if (errorString <= 0) {
                    errorText.setVisibility(View.GONE);
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(errorString);
                }

                progressBar.animate().setDuration(duration).alpha(0f).scaleX(.8f).scaleY(.8f).setListener(FabAnimations.createHideOnEndListener(progressBar)).start();
                errorContainer.animate().setDuration(duration).alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(duration).setListener(FabAnimations.createShowOnStartListener(errorContainer)).start();
                getContainerView().animate().setDuration(duration).alpha(0f).setListener(FabAnimations.createHideOnEndListener(getContainerView())).start();
            }
        }
    }

    public void showProgress() {
        showProgress(false);
    }

    public void showProgress(boolean immediate) {
        // This check comes before the state check, so content wins even while state is PROGRESS.
        if (shouldShowContent()) {
            showContent(immediate);
            return;
        }
        if (state == STATE_PROGRESS) {
            return;
        }
        state = STATE_PROGRESS;
        if (attachedSeparator != null) {
            attachedSeparator.setVisibility(isEmbedded() ? GONE : VISIBLE);
        }
        if (isEmbedded() || (progressBar != null && errorContainer != null)) {
            if (isEmbedded()) {
                getContainerView().setVisibility(GONE);
            } else {
                clearAnimations();

                // The spinner scales back to 1 and fades in after the error and the container have
                // faded out.
                long duration = immediate || progressBar.getAlpha() == 1f ? 0 : 200;
                progressBar.animate().setDuration(duration).alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(duration).setListener(FabAnimations.createShowOnStartListener(progressBar)).start();
                errorContainer.animate().setDuration(duration).alpha(0f).scaleX(.8f).scaleY(.8f).setListener(FabAnimations.createHideOnEndListener(errorContainer)).start();
                getContainerView().animate().setDuration(duration).alpha(0f).setListener(FabAnimations.createHideOnEndListener(getContainerView())).start();
            }
        }
    }

    public View getAttachedSeparator() {
        return attachedSeparator;
    }

    public void setAttachedSeparator(View attachedSeparator) {
        this.attachedSeparator = attachedSeparator;
    }

    public Parcelable getLastSavedState() {
        return lastSavedState;
    }

    public void setLastSavedState(Parcelable lastSavedState) {
        this.lastSavedState = lastSavedState;
    }

    /**
     * Returns whether a database read was running; false only queries it and leaves the read
     * going. The refresh loop is cancelled in both cases.
     */
    public final boolean cancelLoading(boolean cancel) {
        boolean isLoading = databaseReader != null && databaseReader.getStatus() == AsyncTask.Status.RUNNING;
        if (cancel && isLoading) {
            databaseReader.cancel(true);
        }
        cancelRefresh();
        return isLoading;
    }

    /**
     * Offline, a toast is shown and the view stays as it is. Online, a forced loadData with no
     * saved state restarts the read and the loop.
     */
    private void onRetryClicked(View v) {
        online = ConnectivityHelper.INSTANCE.isOnline(v.getContext());
        if (!online) {
            ToastHelper.INSTANCE.showLongResource(getContext(), R.string.load_error_internet);
        } else {
            loadData(null, true);
        }
    }

    public final void updateTitleAndLoad() {
        if (widgetCategory != null) {
            requestTag = "WIDGET_CATEGORY_" + widgetCategory.getName();
        } else {
            requestTag = "WIDGET_CATEGORY_INTERNAL";
        }
        // The cached read starts before the refresh loop is scheduled.
        loadFromDatabase();
        startRefresh();
    }

    @Override
    public ContentResolver getContentResolver() {
        // Null when the item was not created from a PelbetroActivity context.
        return getPelbetroActivity() != null ? getPelbetroActivity().getContentResolver() : null;
    }

    /**
     * Returns null only when the state was already taken (loaded false); an item that was never
     * loaded (null) still saves. Data is reset and loading cancelled before saveState runs, and
     * loaded is set to false so the next loadData or restoreState runs in full.
     */
    public final Parcelable takeSavedState() {
        if (loaded != null && !loaded) {
            return null;
        }
        resetData();
        cancelLoading(true);
        Parcelable state = saveState();
        loaded = false;
        return state;
    }

    @Override
    public void onConnected() {
        online = true;
        // A forced reload with the state saved last, which also restarts the refresh loop.
        loadData(getLastSavedState(), true);
    }

    @Override
    public void onDisconnected() {
        online = false;
        // cancelLoading(false) cancels the refresh loop but lets a running read finish; the error
        // appears only when no read is running and there is no content.
        if (!cancelLoading(false) && !hasContent()) {
            showError();
        }
    }

    @Override
    public boolean isConnected() {
        return ConnectivityHelper.INSTANCE.isOnline(getContext());
    }

    /**
     * Subclass hooks onCreateView, getMinHeightInDp and isEmbedded run from this call during the
     * constructor, before any subclass fields are initialised.
     */
    public final void init(Context context) {
        // The activity and tracker are set only for PelbetroActivity contexts; otherwise they
        // stay null. The application is cast to EventTracker and must implement it.
        if (context instanceof PelbetroActivity) {
            activity = (PelbetroActivity) context;
            trackingInterface = (EventTracker) activity.getApplication();
        }

        this.context = context;
        online = ConnectivityHelper.INSTANCE.isOnline(context);

        onCreateView();
        containerView = getContainerView();
        bindViews();

        final int minHeightDp = getMinHeightInDp();
        if (minHeightDp > 0 && !isEmbedded()) {
            // For example, 48 dp on a screen with density 2.0 gives 96 pixels.
            final int minHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minHeightDp, getResources().getDisplayMetrics());
            setMinimumHeight(minHeightPx);
        }
    }

    public void bindViews() {
        // A layout that is not embedded must contain these ids. The final showProgress(true) puts
        // the item in the progress state at once, with no animation.
        if (!isEmbedded()) {
            progressBar = findViewById(R.id.widget_progress_error_base_progressbar);
            progressBar.setVisibility(View.VISIBLE);
            errorContainer = findViewById(R.id.widget_progress_error_base_error_container);
            errorContainer.setVisibility(View.VISIBLE);
            errorText = errorContainer.findViewById(R.id.widget_progress_error_base_error_message);
            refreshButton = findViewById(R.id.widget_progress_error_base_error_refresh_button);
            refreshButton.setOnClickListener(this::onRetryClicked);
            showProgress(true);
        }
    }

    public PelbetroActivity getPelbetroActivity() {
        return activity;
    }

    public EventTracker getTrackingInterface() {
        return trackingInterface;
    }

    public boolean isLoaded() {
        return loaded != null && loaded;
    }

    public final void setRefreshDemanded(boolean refreshDemanded) {
        this.refreshDemanded = refreshDemanded;
    }

    public final boolean getRefreshDemanded() {
        return refreshDemanded;
    }

    public WidgetCategoryPOJO getWidgetCategory() {
        return widgetCategory;
    }

    /**
     * startRefresh returns early while the category is null, and updateTitleAndLoad uses its name
     * for requestTag, so this must be set before loading.
     */
    public void setWidgetCategory(WidgetCategoryPOJO widgetCategory, ViewEventListener onClickListener) {
        this.widgetCategory = widgetCategory;
        this.widgetOnClickListener = onClickListener;
    }

    public ViewEventListener getWidgetOnClickListener() {
        return widgetOnClickListener;
    }
}
