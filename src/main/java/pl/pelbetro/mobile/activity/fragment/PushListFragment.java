/*
 * Shows the push messages kept in a local content provider and keeps that store current from the
 * network. Every network result is written with PushMessageDAO.saveList, and the adapter gets rows
 * only through the CursorLoader's cursor. A single-thread scheduler runs one background refresh
 * after each resume or reconnection, spaced by the static lastRefreshTime. Connectivity callbacks
 * and load errors swap an error view and the list with short fade animations. A click on an item
 * marks it opened and starts the intent the message provides.
 */
package pl.pelbetro.mobile.activity.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.adapter.row.PushListAdapter;
import app.animation.FabAnimations;
import app.imageloader.ImageCacheManager;
import app.net.request.push.PushListRequest;
import app.article.fragment.BaseFragment;
import app.util2.AppContextKt;
import app.util2.ConnectivityHelper;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;
import app.util2.ToastHelper;
import app.util2.TrafficCheckScheduler;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.model.QueryPostMethod;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.db.dao.PushMessageDAO;
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;

public class PushListFragment
    extends BaseFragment implements ConnectivityHelper.NetworkChangeListener, PushListAdapter.PushListListener {

  /**
   * Static, so it is shared by every instance of the fragment, and zero means no known successful
   * refresh. It is reset in initialize when the store is empty, so the next scheduled refresh is
   * not delayed.
   */
  private static long lastRefreshTime = 0;

  private SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Replaced on every scheduleRefresh call and stays null until the first one.
   */
  private ScheduledExecutorService scheduler;
  private RecyclerView recyclerView;
  /**
   * Built once in onCreate and handed to every PushListRequest made by fetchPushList, together
   * with errorListener.
   */
  private Response.Listener<PushMessagePOJO.List> successListener;
  private Response.ErrorListener errorListener;
  /**
   * Asked to recheck the network state each time showLoadState brings up the error view.
   */
  private ConnectivityHelper.NetworkMonitor refreshHelper;
  private View errorView;
  private TextView errorMessageView;
  private PushListAdapter adapter;

  //loader
  private LoaderManager loaderManager;
  /**
   * The same CursorLoaderCallbacks instance is passed to initLoader, restartLoader and the
   * reattach in onConfigurationChanged.
   */
  private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

  /**
   * Counts clicks per message type for the life of this instance, so the settings reminder is
   * added on the second click only.
   */
  private final HashMap<String, Integer> pushCounts = new HashMap<>();
  /**
   * Blocks overlapping load-more requests and is cleared on a load error, on pause, and when an
   * accepted cursor arrives.
   */
  private boolean loadMoreRequested = false;
  /**
   * Set by a swipe refresh, passed to replaceCursor with the next accepted cursor, then cleared.
   */
  private boolean refreshing = false;
  /**
   * Set by onDisconnected and cleared by onConnected; while it is true, onResume schedules no
   * refresh.
   */
  private boolean offline = false;

  /**
   * The arguments bundle is empty but attached, so getArguments returns non-null.
   */
  public static PushListFragment newInstance() {
    PushListFragment f = new PushListFragment();
    Bundle args = new Bundle();
    f.setArguments(args);
    return f;
  }

  // Forwards a touch from the toolbar to the list, shifted below the toolbar.
  @Override
  public boolean onToolbarTouchEvent(MotionEvent toolbarEvent, int[] location) {
    // The base class gets the touch first; only an event it does not consume is forwarded.
    if (super.onToolbarTouchEvent(toolbarEvent, location)) {
      return true;
    }

    // The copy uses toolbar-relative coordinates with y moved up by the toolbar height, placing
    // the point in the root view's coordinate space.
    MotionEvent event =
        MotionEvent.obtain(
            toolbarEvent.getDownTime(),
            toolbarEvent.getEventTime(),
            toolbarEvent.getAction(),
            ScreenInsets.rawRelativeX(toolbarEvent, location),
            ScreenInsets.rawRelativeY(toolbarEvent, location, 0)
                - getBaseActivity().getToolbar().getHeight(),
            toolbarEvent.getMetaState());

    return getView().dispatchTouchEvent(event);
  }

  /**
   * Returns false only while no view has been set up.
   */
  @Override
  public boolean scrollToTop() {
    if (recyclerView == null) {
      return false;
    }
    recyclerView.smoothScrollToPosition(0);
    return true;
  }

  private void clearAnimations() {
    swipeRefreshLayout.clearAnimation();
    errorView.clearAnimation();
  }

  private void createLoaderCallbacks() {
    loaderCallbacks = new CursorLoaderCallbacks();
  }

  private void openWirelessSettings(View view) {
    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
  }

  private void retryLoad(View view) {
    if (ConnectivityHelper.INSTANCE.isOnline(view.getContext())) {
      reloadAdapter();
    } else {
      ToastHelper.INSTANCE.showLongResource(
          getContext(), R.string.load_error_internet);
    }
  }

  /**
   * Brings in the error view and fades out the list. Duration is 0 when initializing or when the
   * error view is already fully opaque, otherwise 200 ms. The error view also starts after that
   * delay, so it appears once the list has faded. A negative messageResId keeps the current text.
   */
  private void showLoadState(boolean initializing, int messageResId) {
    this.swipeRefreshLayout.setRefreshing(false);
    clearAnimations();
    long duration = initializing || errorView.getAlpha() == 1f ? 0 : 200;
    this.errorView
        .animate()
        .setDuration(duration)
        .alpha(1f)
        .scaleX(1)
        .scaleY(1)
        .setListener(FabAnimations.createShowOnStartListener(this.errorView))
        .setStartDelay(duration)
        .start();
    this.swipeRefreshLayout
        .animate()
        .setDuration(duration)
        .alpha(0f)
        .setListener(FabAnimations.createHideOnEndListener(this.swipeRefreshLayout))
        .start();

    if (messageResId >= 0) {
      this.errorMessageView.setText(messageResId);
    }

    this.refreshHelper.checkNetworkState();
  }

  /**
   * Does nothing when the activity is gone or finishing, the fragment is detached, or it is not
   * resumed. The exception is API 24 and later in multi-window mode, where a paused but visible
   * fragment still updates. With no cursor loaded, the error view replaces the list; otherwise the
   * rows stay and only the spinner stops.
   */
  private void showError(int messageResId) {
    if (getActivity() == null
        || getActivity().isFinishing()
        || !isAdded()
        || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N
        || !getActivity().isInMultiWindowMode())
        && !isResumed())) {
      return;
    }

    if (!isAdded()) {
      return;
    }

    if (this.adapter == null || this.adapter.getCursor() == null) {
      showLoadState(false, messageResId);
    } else {
      this.swipeRefreshLayout.setRefreshing(false);
    }
  }

  /**
   * Called by the retry button and 3.5 s after a reconnection; it only re-enables load-more in the
   * adapter.
   */
  private void reloadAdapter() {
    if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
      return;
    }

    this.adapter.refreshLoadMore();
  }

  /**
   * Mirrors showLoadState: the error view shrinks to 0.8 and fades, then the list fades in after
   * the same delay. Duration is 0 when initializing or when the list is already fully opaque.
   */
  private void animateListVisibility(boolean initializing) {
    this.swipeRefreshLayout.setRefreshing(false);
    clearAnimations();
    long duration = initializing || swipeRefreshLayout.getAlpha() == 1f ? 0 : 200;
    this.errorView
        .animate()
        .setDuration(duration)
        .alpha(0f)
        .scaleX(0.8f)
        .scaleY(0.8f)
        .setListener(FabAnimations.createHideOnEndListener(this.errorView))
        .start();
    this.swipeRefreshLayout
        .animate()
        .setDuration(duration)
        .alpha(1f)
        .setStartDelay(duration)
        .setListener(FabAnimations.createShowOnStartListener(this.swipeRefreshLayout))
        .start();
  }

  /**
   * Runs from onCreate before any view exists, so it only builds the callbacks, the listeners and
   * the network monitor.
   */
  private void initialize() {
    if (PushMessageDAO.count(getActivity().getContentResolver()) == 0) {
      lastRefreshTime = 0;
    }
    createLoaderCallbacks();
    createListeners();

    this.refreshHelper = new ConnectivityHelper.NetworkMonitor(this);
  }

  private void initLoader() {
    // initLoader reuses a loader already registered under this id instead of starting a new query.
    loaderManager.initLoader(3439, null, loaderCallbacks);
  }

  private void setupViews(View root) {
    // Non-null only when hosted by WidgetCategoryActivity; it is copied into a final local for the
    // anonymous classes below.
    WidgetCategoryActivity scrollHandler;
    if (getActivity() instanceof WidgetCategoryActivity) {
      scrollHandler = (WidgetCategoryActivity) getActivity();
    } else {
      scrollHandler = null;
    }
    final WidgetCategoryActivity category = scrollHandler;

    this.recyclerView = root.findViewById(R.id.fragment_push_recyclerview);
    recyclerView.setLayoutManager(
        new RecyclerAdapterUtils.LinearLayoutAwareLayoutChildrenManager(
            getContext(), RecyclerView.VERTICAL, false) {
          @Override
          public int scrollVerticallyBy(
              int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
            // super returns the distance actually scrolled, which can be smaller than dy at either
            // end of the list.
            int diff = super.scrollVerticallyBy(dy, recycler, state);
            if (category == null
                || getActivity() == null
                || getActivity().isFinishing()
                || !isAdded()) {
              return diff;
            }

            // part of the requested scroll that the list could not consume
            int overscroll = dy - diff;
            // Example: dy 30 with 10 consumed leaves 20, giving onScroll(1000, 0); a negative
            // remainder gives onScroll(0, 1000).
            if (overscroll > 0) {
              category.onScroll(1000, 0);
            } else if (overscroll < 0) {
              category.onScroll(0, 1000);
            }

            return diff;
          }
        });

    if (scrollHandler != null) {
      recyclerView.addOnScrollListener(
          new RecyclerView.OnScrollListener() {

            // Running sum of dy since this listener was added. Example: a total of 100 followed by
            // dy 15 calls onScroll(115, 100).
            int totalDy = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
              super.onScrolled(recyclerView, dx, dy);
              // Accumulated before the lifecycle check, so the total stays right even when a
              // callback is skipped.
              totalDy += dy;
              if (getActivity() == null
                  || getActivity().isFinishing()
                  || !isAdded()) {
                return;
              }

              category.onScroll(totalDy, totalDy - dy);
            }
          });
    }

    this.swipeRefreshLayout = root.findViewById(R.id.fragment_push_swipe_refresh);
    this.errorView = root.findViewById(R.id.fragment_push_loading_error);
    this.errorMessageView = errorView.findViewById(R.id.fragment_push_error_message);
    errorView
        .findViewById(R.id.fragment_push_list_wifi_settings_button)
        .setOnClickListener(this::openWirelessSettings);
    errorView
        .findViewById(R.id.fragment_push_list_refresh_button)
        .setOnClickListener(this::retryLoad);


    // Shows the list with no animation; onViewCreated does the same again.
    animateListVisibility(true);
  }

  /**
   * Success only saves the page to the store, so new rows reach the screen through the loader.
   */
  private void createListeners() {
    successListener =
        pushList -> {
          saveList(pushList);
        };

    errorListener = error -> onLoadError(error);
  }

  private void createLoaderManager() {
    // Scoped to the activity, and fetched again after a configuration change.
    loaderManager = LoaderManager.getInstance(getActivity());
  }

  /**
   * Clearing the flag lets the next onLoadMore call try again.
   */
  private void onLoadError(VolleyError error) {
    loadMoreRequested = false;
    showError(R.string.fragment_push_load_error);
  }

  @Override
  public void onLoadMore() {
    // Without a cursor the count is taken as 0, so nothing is requested.
    int itemCount = adapter.getCursor() == null ? 0 : adapter.getItemCount();

    // Loads only when no request is pending and between 11 and 9998 rows are shown. Example: 25
    // rows request fetchPushList(24).
    if (loadMoreRequested || itemCount <= 10 || itemCount >= 9999) {
      return;
    }
    fetchPushList(itemCount - 1);
    getTracker().trackPushListRequested(false);
    loadMoreRequested = true;
  }

  /**
   * Created with a null cursor; rows arrive later through replaceCursor in onLoadFinished.
   */
  private void setupAdapter(Cursor cursor) {
    this.adapter = new PushListAdapter((PelbetroActivity) getActivity(), recyclerView, cursor);
    recyclerView.setAdapter(this.adapter);
    this.adapter.setListener(this);
  }

  @Override
  public void onPushClicked(int position, PushMessagePOJO pojo, String what) {
    // When the message gives no intent, the method returns before any click is counted or tracked.
    Intent intent = pojo.getIntentForType(getActivity(), true, true);
    if (getActivity() == null || getActivity().isFinishing() || intent == null) {
      return;
    }

    // Example: the first click on a type stores 1. The second stores 2 and, if that type's push
    // setting is off, adds the "pushSettingRemind" extra. Later clicks add nothing.
    if (what != null) {
      Integer count = pushCounts.get(what);
      if (count == null) {
        count = 0;
        pushCounts.put(what, count);
      }
      count++;
      pushCounts.put(what, count);

      if (count == 2 && !AppContextKt.getPushManager(requireActivity().getApplicationContext()).isPushSettingEnabled(what)) {
        intent.putExtra("pushSettingRemind", what);
      }
    }

    // Only an unopened message queues a PUSH_VIEW query, which also needs a non-empty app id, and
    // records the open in the tracker.
    if (!pojo.getOpened()) {
      final String appId = AppContextKt.getPushManager(requireActivity().getApplicationContext()).getStoredAppId();
      if (TextFormatter.INSTANCE.hasText(appId)) {
        TrafficCheckScheduler.getInstance((PelbetroApplication) getActivity().getApplication())
            .queueQuery(
                QueryPostMethod.Method.PUSH_VIEW,
                new Pair<>("app_id", appId),
                new Pair<>("id_push", String.valueOf(pojo.getPushId())));
      }
      ((PelbetroApplication) getActivity().getApplication())
          .getTracker()
          .insertPushOpened(pojo.getPushId());

      if (getView() != null) {
        // The store update and row redraw are deferred 200 ms through the view's queue; with no
        // view they run at once.
        getView().postDelayed(() -> markPushOpened(position, pojo), 200);
      } else {
        updateOpenedPush(position, pojo);
      }
    }

    getTracker().trackPushListItemPicked(pojo.getPushId());
    getActivity().startActivity(intent);
  }

  @Override
  public void onConnected() {
    if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
      return;
    }
    offline = false;
    if (this.adapter == null || this.adapter.getCursor() == null) {
      animateListVisibility(false);
    } else {
      LinearLayoutManager layoutManager =
          (LinearLayoutManager) recyclerView.getLayoutManager();
      boolean lastItemVisible =
          layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1;
      if (lastItemVisible) {
        ToastHelper.INSTANCE.showShortResource(
            getActivity(), R.string.load_error_internet_resuming);
      }
      recyclerView.postDelayed(this::reloadAdapter, 3500);
    }

    if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
      return;
    }

    scheduleRefresh(true);
  }

  /**
   * Cancels any pending background refresh; showError keeps the rows visible when a cursor is
   * already loaded.
   */
  @Override
  public void onDisconnected() {
    if (this.adapter != null) {
      this.adapter.refreshLoadMore();
    }
    offline = true;
    cancelScheduledRefresh();
    showError(R.string.load_error_internet);
  }

  /**
   * lastRefreshTime advances only after a successful save; any exception from the save shows the
   * load error.
   */
  private void saveList(PushMessagePOJO.List pushList) {
    try {
      PushMessageDAO.saveList(getActivity().getContentResolver(), pushList);
      lastRefreshTime = System.currentTimeMillis();
    } catch (Exception e) {
      showError(R.string.fragment_push_load_error);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    createLoaderManager();
    if (loaderManager.getLoader(3439) != null) {
      loaderManager.initLoader(3439, null, this.loaderCallbacks);
    }
    if (this.adapter != null) {
      this.adapter.setListener(this);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    initialize();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // setupViews must run before setupRefresh, which uses the swipeRefreshLayout it finds.
    final View rootView = inflater.inflate(R.layout.fragment_push_list, container, false);
    setupViews(rootView);
    setupRefresh();
    return rootView;
  }

  @Override
  public void onPause() {
    cancelScheduledRefresh();
    ImageCacheManager.getInstance(getActivity()).cancelRequest("push_list");
    loadMoreRequested = false;
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (this.adapter != null) {
      this.adapter.refreshLoadMore();
    }

    if (!offline) {
      scheduleRefresh(false);
    }
    trackScreen();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setupAdapter(null);
    createLoaderManager();
    initLoader();
    animateListVisibility(true);
  }

  /**
   * Fetches page 0; refreshing travels to the adapter with the next accepted cursor.
   */
  private void onRefreshRequested() {
    this.refreshing = true;
    fetchPushList(0);
    getTracker().trackPushListRequested(true);
  }

  private void setupRefresh() {
    swipeRefreshLayout.setOnRefreshListener(this::onRefreshRequested);
    swipeRefreshLayout.setColorSchemeResources(R.color.tsi_blue);
  }

  // seconds left until five minutes have passed since the last refresh
  private int calculateRetryDelay() {
    // Example: 120000 ms since the last refresh gives 300 - 120 = 180 seconds; at 300000 ms or
    // more 0 is returned.
    return System.currentTimeMillis() - lastRefreshTime < 300000L
        ? (int) (300 - (System.currentTimeMillis() - lastRefreshTime) / 1000L)
        : 0;
  }

  @Override
  public boolean isConnected() {
    return ConnectivityHelper.INSTANCE.isOnline(getActivity());
  }

  /**
   * Example: resuming 120 s after the last refresh waits 180 s. A reconnection, or a
   * lastRefreshTime of 0, runs at once.
   */
  private void scheduleRefresh(boolean firstRequest) {
    int initialDelay = !firstRequest && lastRefreshTime != 0 ? calculateRetryDelay() : 0;
    // A fresh single-thread scheduler is made on each call after the previous one is shut down;
    // shutdownNow also interrupts a fetch blocked in future.get.
    cancelScheduledRefresh();
    scheduler = Executors.newScheduledThreadPool(1);
    scheduler.schedule(new RefreshRunnable(), initialDelay, TimeUnit.SECONDS);
  }

  private void cancelScheduledRefresh() {
    // The shut-down scheduler stays referenced until the next scheduleRefresh replaces it.
    if (scheduler != null) {
      scheduler.shutdownNow();
    }
  }

  /**
   * The "push_list" tag lets onPause cancel the request; its results go to the shared listeners.
   */
  private void fetchPushList(int fromPage) {
    final Request<PushMessagePOJO.List> request =
        new PushListRequest(
            fromPage,
            successListener,
            errorListener,
            AppContextKt.getPushManager(requireActivity().getApplicationContext()).getStoredAppId());
    request.setTag("push_list");
    ImageCacheManager.getInstance(getActivity()).addRequest(request);
  }

  /**
   * Writes the opened state, reloads the adapter's opened ids, and redraws only the affected row.
   */
  private void updateOpenedPush(int position, PushMessagePOJO push) {
    PushMessageDAO.updateOpened(getActivity().getContentResolver(), push);
    adapter.loadOpenedIds(getBaseActivity());
    adapter.notifyItemChanged(position);
  }

  private void markPushOpened(int position, PushMessagePOJO push) {
    updateOpenedPush(position, push);
  }

  public void trackScreen() {
    // When hosted by WidgetCategoryActivity, the screen is tracked only while its bottom
    // navigation has "push_list" checked.
    if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
      return;
    }

    if (getActivity() instanceof WidgetCategoryActivity) {
      WidgetCategoryActivity a = (WidgetCategoryActivity) getActivity();
      if (!"push_list".equals(a.getBottomNavigation().getCheckedType())) {
        return;
      }
    }

    getTracker()
        .trackScreen(
            getActivity(),
            PelbetroApplication.getFragmentTitle(this),
            this.getClass().getSimpleName());
  }

  /**
   * Drops the current loader and queries the store again; used after a background refresh has
   * saved rows.
   */
  private void restartLoader() {
    loaderManager.restartLoader(3439, null, this.loaderCallbacks);
  }

  /**
   * Queries every push message row with no selection and no sort order.
   */
  public class CursorLoaderCallbacks
      implements LoaderManager.LoaderCallbacks<Cursor> {
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      return new CursorLoader(
          getActivity(),
          PelbetroContract.PushMessage.CONTENT_URI,
          PelbetroContract.PushMessage.PROJECTION_ALL,
          null,
          null,
          null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // An unusable cursor is closed if still open and otherwise ignored.
      if (getActivity() == null
          || getActivity().isFinishing()
          || cursor == null
          || cursor.isClosed()) {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
        return;
      }
      // Cursors with fewer than five rows are ignored, leaving the current list or
      // error view in place until more data is stored.
      if (cursor.getCount() >= 5) {
        // An accepted cursor clears both pending flags and brings the list into view.
        adapter.replaceCursor(cursor, refreshing);
        loadMoreRequested = false;
        refreshing = false;

        animateListVisibility(false);
      }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
      adapter.changeCursor(null);
    }
  }

  /**
   * Runs on the scheduler thread and blocks there for the response. UI work is posted back with
   * runOnUiThread. A timeout, a failed request, or interruption by shutdownNow all end in
   * onFetchError.
   */
  public class RefreshRunnable implements Runnable {
    @Override
    public void run() {
      RequestFuture<PushMessagePOJO.List> future = RequestFuture.newFuture();

      final Request<PushMessagePOJO.List> request =
          new PushListRequest(
              0,
              future,
              future,
              AppContextKt.getPushManager(requireActivity().getApplicationContext()).getStoredAppId());
      request.setTag("push_list");
      ImageCacheManager.getInstance(getActivity()).addRequest(request);

      try {
        // future.get waits at most 5 seconds before throwing, and also throws when the request
        // fails or the thread is interrupted.
        PushMessageDAO.saveList(
            getActivity().getContentResolver(), future.get(5, TimeUnit.SECONDS));
        lastRefreshTime = System.currentTimeMillis();
        if (isAdded() && !getActivity().isFinishing()) {
          getActivity().runOnUiThread(() -> onFetchSuccess());
        }
      } catch (Exception e) {
        if (isAdded() && !getActivity().isFinishing()) {
          getActivity().runOnUiThread(() -> onFetchError());
        }
      }
    }

    /**
     * Checks isAdded again, because the fragment can detach between posting and running.
     */
    private void onFetchSuccess() {
      if (!isAdded()) {
        return;
      }

      if (adapter != null) {
        adapter.refreshLoadMore();
      }
      restartLoader();
    }

    private void onFetchError() {
      if (!isAdded()) {
        return;
      }
      showError(R.string.fragment_push_load_error);
    }
  }
}
