/*
 * Shows one news category as a scrolling list read from the local news table through a cursor
 * loader, with an optional strip of live banners above it. Pages are fetched over the network with
 * NewsWidgetRequest, written to the database by NewsDAO, and the loaders then re-query so the
 * adapter receives the stored rows. While resumed and online, a single-thread scheduler repeats a
 * first-page fetch every 120 seconds; onPause and onDisconnected stop it, and onConnected and
 * onResume start it again. onCreate must run readArguments, which creates the category, callbacks
 * and listeners, before onViewCreated builds the adapter and starts the loaders. The flags
 * loading, bannerShown and networkError carry state between the network callbacks, the loader
 * callbacks and the lifecycle methods.
 */
package app.article.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.adapter.row.NewsListAdapter;
import app.analytics.tracking.EventTracker;
import app.animation.FabAnimations;
import app.api.NewsWidgetRequest;
import app.config.UrlRouter;
import app.imageloader.ImageCacheManager;
import app.loader.LiveBannerLoader;
import app.util2.ConnectivityHelper;
import app.util2.TextFormatter;
import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.ArticleActivity;
import pl.pelbetro.mobile.activity.CategoryActivity;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.db.dao.NewsDAO;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.NewsPOJO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.model.pojo.live.LiveBannerPOJO;
import pl.pelbetro.mobile.widgets.foreground.ForegroundBoundedLinearLayout;
import pl.pelbetro.mobile.widgets.widget.ContentOnlyResizableRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.SportLiveRecyclerItem;

/**
 * The adapter gets this fragment as both its click and long-click listener in setupRecyclerView,
 * and the fragment also handles network change callbacks.
 */
public class NewsListFragment extends Fragment implements ConnectivityHelper.NetworkChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * The page position is stored in the same arguments bundle under the literal key "vp_pos".
     */
    private static final String NEWS_CATEGORY_ID_KEY = "news_category_id";
    /**
     * Loader id of the banner loader; the news loader uses categoryId as its id, so both loaders
     * share one LoaderManager.
     */
    public static final int LIVE_BANNER_ID_FAKE = 50;

    public RecyclerView recyclerView;
    public LinearLayout bannerContainer;

    public SwipeRefreshLayout swipeRefresh;
    public NewsListAdapter adapter;
    public LoaderManager loaderManager;
    public LoaderManager.LoaderCallbacks<Cursor> newsLoaderCallbacks;
    public LoaderManager.LoaderCallbacks<LiveBannerPOJO.List> liveBannerLoaderCallbacks;

    /**
     * Last banner list delivered by the banner loader; rebindBannerViews indexes it by child
     * position, so it needs at least as many entries as bannerContainer has children.
     */
    public LiveBannerPOJO.List liveBanners = null;
    public Response.ErrorListener newsErrorListener;
    public NewsResultListener newsResultListener;
    public int categoryId = 0;
    /**
     * Compared with the host's current page in showError, so only the visible page shows a toast.
     */
    public int viewPagerPosition = -1;
    public String screenTag;
    public WidgetCategoryPOJO category;
    /**
     * Set when loadMoreIfNeeded issues a page request and cleared on the next cursor delivery, so
     * at most one load-more request goes out per delivered cursor.
     */
    public boolean bannerShown = false;
    /**
     * Set by pull-to-refresh, handed to swapCursor on the next cursor delivery, then cleared.
     */
    public boolean loading = false;
    public View loadingErrorView;
    public TextView errorMessage;
    /**
     * Replaced by a new executor on every scheduleRefresh call.
     */
    public ScheduledExecutorService refreshScheduler;
    /**
     * Set by onDisconnected and cleared by onConnected; while set, onResume does not start the
     * periodic refresh.
     */
    public boolean networkError = false;
    /**
     * Created lazily on the thread that first calls scheduleCategoryNotify; its pending posts are
     * dropped in onPause and onDestroy.
     */
    public Handler delayHandler = null;

    public NewsListFragment() {

    }

    /**
     * The arguments survive fragment recreation and are read back in onCreate through
     * readArguments.
     */
    public static NewsListFragment newInstance(int newsCategoryId, int viewPagerPosition) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(NEWS_CATEGORY_ID_KEY, newsCategoryId);
        bundle.putInt("vp_pos", viewPagerPosition);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Does nothing before setupRecyclerView has created the adapter; otherwise it redraws every
     * row for the current orientation.
     */
    public void updateOrientation() {
        if (adapter != null) {
            adapter.setOrientation(getResources().getConfiguration().orientation);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Calls made before the adapter exists are dropped; setupRecyclerView applies the host's inset
     * itself.
     */
    public void setInsetBottom(int insetBottom) {
        if (adapter == null) return;
        adapter.setFooterPadding(insetBottom);
    }

    /**
     * Refresh starts at once when the category was last updated longer than the refresh interval ago,
     * otherwise after one full interval.
     */
    public final int getRefreshDelay() {
        // With the 120-second interval, a category last updated 3 minutes ago refreshes at once,
        // while one updated 30 seconds ago waits a full 120 seconds rather than the remaining 90.
        if (WidgetCategoryDAO.isCategoryUpdateTimeOlderThan(getActivity().getContentResolver(), categoryId, NewsRefreshTask.DELAY_IN_SECONDS)) {
            return NewsRefreshTask.DELAY_INSTANT;
        } else {
            return NewsRefreshTask.DELAY_IN_SECONDS;
        }

    }

    public final void scheduleRefresh(boolean instant) {
        // a previous scheduler would otherwise keep running unreferenced
        cancelScheduledRefresh();
        // With instant set, the database check in getRefreshDelay is skipped entirely.
        int delay = (instant) ? 0 : getRefreshDelay();
        refreshScheduler = Executors.newScheduledThreadPool(1);
        // The first run comes after delay seconds and later runs every 120 seconds. The task runs
        // on the executor thread, which is why it posts its UI work through runOnUiThread.
        refreshScheduler.scheduleAtFixedRate(new NewsRefreshTask(), delay, NewsRefreshTask.DELAY_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Reuses the existing banner views in order and rebinds each one with the banner at the same
     * index. Because the views keep their old text, bindBannerView can compare old and new scores.
     */
    public final void rebindBannerViews() {
        for (int i = 0; i < bannerContainer.getChildCount(); i++) {
            LiveBannerPOJO banner = liveBanners.get(i);
            ForegroundBoundedLinearLayout bannerView = (ForegroundBoundedLinearLayout) bannerContainer.getChildAt(i);
            bindBannerView(banner, bannerView);
        }
    }

    /**
     * Host activities that implement this get the loaded category twice: once with secondsShown 0
     * and once with 10.
     */
    public interface CategoryNotifier {
        public boolean onCategoryReady(WidgetCategoryPOJO category, int secondsShown);
    }

    public void scheduleCategoryNotify() {
        // Does nothing unless the host implements CategoryNotifier and the category row was found.
        if (getActivity() instanceof CategoryNotifier && category != null) {

            if (delayHandler != null) {
                // Clearing earlier posts means repeated calls leave only one pending pair, at 300
                // ms and at 10 s.
                delayHandler.removeCallbacksAndMessages(null);
            } else {
                delayHandler = new Handler();
            }
            // Captured here so both posts report the same category even if bindCategory replaces
            // the field in the meantime.
            final WidgetCategoryPOJO widgetCategory = category;
            delayHandler.postDelayed(() -> notifyCategoryNow(widgetCategory), 300);
            delayHandler.postDelayed(() -> notifyCategoryDelayed(widgetCategory), 10000);
        }
    }

    private void notifyCategoryNow(WidgetCategoryPOJO category) {
        // If the fragment has left its activity, the remaining posts are dropped instead of
        // calling the host. The cast below relies on the instanceof check in
        // scheduleCategoryNotify.
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            if (delayHandler != null) {
                delayHandler.removeCallbacksAndMessages(null);
            }
        } else {
            ((CategoryNotifier) getActivity()).onCategoryReady(category, 0);
        }
    }

    private void notifyCategoryDelayed(WidgetCategoryPOJO category) {
        // Same guard as notifyCategoryNow, for the 10-second post.
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            if (delayHandler != null) {
                delayHandler.removeCallbacksAndMessages(null);
            }
        } else {
            ((CategoryNotifier) getActivity()).onCategoryReady(category, 10);
        }
    }

    /**
     * Runs on the scheduler thread. It fetches the first page synchronously, stores it, then
     * continues on the UI thread with either onNewsRefreshed or onNewsRefreshFailed.
     */
    public class NewsRefreshTask implements Runnable {
        /**
         * Used both as the repeat interval and as the deferred first delay.
         */
        public static final int DELAY_IN_SECONDS = 2 * 60; // 2 min
        public static final int DELAY_INSTANT = 0;

        public NewsRefreshTask() {
        }

        @Override
        public void run() {
            final WidgetCategoryPOJO currentCategory = category;
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            // Exits quietly when the category row was not found or the fragment is detached; the
            // scheduler still calls it again next interval.
            if (currentCategory == null || activity == null) return;
            // The future serves as both the success and the error listener, so this thread can
            // block on get.
            RequestFuture<NewsPOJO.List> future = RequestFuture.newFuture();
            NewsWidgetRequest newsWidgetRequest = new NewsWidgetRequest(currentCategory.getName(), 0, future, future);
            newsWidgetRequest.setTag(screenTag);
            ImageCacheManager.getInstance(activity).addRequest(newsWidgetRequest);
            try {
                ContentResolver contentResolver = getActivity().getContentResolver();
                // Waits at most 5 seconds. A timeout, an interruption or a request error all end
                // in the catch block.
                NewsPOJO.List results = future.get(5, TimeUnit.SECONDS);
                // Uses replace set to true because the request starts at skip 0.
                NewsDAO.saveList(contentResolver, results, categoryId, true, WidgetCategoryDAO.isCategoryOutdated(contentResolver, categoryId));
                WidgetCategoryDAO.updateCategoryLastUpdateTime(contentResolver, categoryId, new Date());

                // Checked again because the fragment may have been detached while this thread was
                // waiting for the response.
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                  // Do nothing
                } else {
                    getActivity().runOnUiThread(() -> onNewsRefreshed());
                }
            } catch (Exception e) {
              if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                // Do nothing
              } else {
                getActivity().runOnUiThread(() -> onNewsRefreshFailed());
              }
            }
        }

        /**
         * Clears the adapter's offline state and restarts the loaders so the list shows the rows
         * just saved.
         */
        private void onNewsRefreshed() {
            if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                // Do nothing
            } else {
                if (adapter != null) {
                    adapter.onConnected();
                }
                reloadNewsData();
            }
        }

        /**
         * A failed refresh is handled as a lost connection, which also shuts the scheduler down.
         */
        private void onNewsRefreshFailed() {
            if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                // Do nothing
            } else {
                onDisconnected();
            }
        }
    }

    public final void reloadNewsData() {
        // restartLoader throws away the current loader and queries again, unlike initLoader in
        // restartLoaders, which reuses an existing one.
        loaderManager.restartLoader(categoryId, null, newsLoaderCallbacks);
        if (shouldShowLive()) {
            loaderManager.restartLoader(LIVE_BANNER_ID_FAKE, null, liveBannerLoaderCallbacks);
        }
    }

    public final void setupSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(() -> onRefresh());
        swipeRefresh.setColorSchemeResources(R.color.tsi_blue);
    }

    public final void cancelScheduledRefresh() {
        // The field is not cleared; calling shutdownNow on an executor that is already stopped has
        // no effect, so repeated calls are harmless.
        if (refreshScheduler != null) {
            refreshScheduler.shutdownNow();
        }
    }

    /**
     * skip is the number of stored items to skip: 0 fetches the first page and replaces the stored
     * list, and larger values append. Every request carries screenTag, so onPause can cancel it.
     */
    public final void loadNews(int skip) {
        if (category == null) return;
        // One listener instance serves every request, so this flag reflects the most recently
        // issued request.
        newsResultListener.setShouldReplace(skip == 0);
        NewsWidgetRequest newsWidgetRequest = new NewsWidgetRequest(category.getName(), skip, newsResultListener, newsErrorListener);
        newsWidgetRequest.setTag(screenTag);
        ImageCacheManager.getInstance(getActivity()).addRequest(newsWidgetRequest);
    }

    /**
     * Stops animations still running so the next alpha targets don't compete with them.
     */
    public final void clearAnimations() {
        swipeRefresh.clearAnimation();
        loadingErrorView.clearAnimation();
    }

    /**
     * Must run before initLoaderManager and restartLoaders use these callbacks. onCreate runs it
     * well before onViewCreated.
     */
    public final void initLoaders() {
        newsLoaderCallbacks = new NewsCursorCallbacks();
        liveBannerLoaderCallbacks = new LiveBannerCallbacks();
    }

    /**
     * Fades the loading and error panel in and the list out. The duration is 0 when fast is set or
     * the panel is already fully opaque, otherwise 200 ms, with the panel's start delayed so the
     * list fades first. A negative message keeps the current text. The host is cast to
     * CategoryActivity.
     */
    public final void showNewsContent(boolean fast, int message) {
        swipeRefresh.setRefreshing(false);
        clearAnimations();
        long duration = (fast || loadingErrorView.getAlpha() == 1) ? 0 : 200;
        loadingErrorView.animate().setDuration(duration).alpha(1).scaleX(1)
                .scaleY(1).setStartDelay(duration).setListener(FabAnimations.createShowOnStartListener(loadingErrorView)).start();
        swipeRefresh.animate().setDuration(duration).alpha(0).setListener(FabAnimations.createHideOnEndListener(swipeRefresh)).start();
        if (message >= 0) errorMessage.setText(message);
        ((CategoryActivity) getActivity()).hideLoadingIndicator();
    }

    public final void showError(int message) {
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }
        // Before any cursor has arrived, the full error panel replaces the list. Once rows are
        // shown, only the page the pager currently displays reacts, with a fixed toast text; other
        // pages do nothing.
        if (adapter == null || adapter.getCursor() == null) {
            showNewsContent(false, message);
        } else if (viewPagerPosition == ((CategoryActivity) getActivity()).getCurrentPage()) {
            swipeRefresh.setRefreshing(false);
            ToastHelper.INSTANCE.showShortResource(getActivity(), R.string.load_error_internet);
            adapter.updateLoadingFooter();
            ((CategoryActivity) getActivity()).hideLoadingIndicator();
        }
    }

    public final void bindCategory(int catId) {
        // Re-reads the category row, so a missing row sets category to null. That in turn stops
        // loadNews, the refresh task and the live banners.
        category = WidgetCategoryDAO.getWidgetCategoryById(getActivity().getContentResolver(), catId);
        if (category != null) {
            screenTag = "NEWS_" + category.getName();
        } else {
            // A fallback so requests are always tagged, for example "NEWS_7" when category 7 is
            // not in the database.
            screenTag = "NEWS_" + catId;
        }
    }

    /**
     * Runs 3.5 seconds after a reconnection and only clears the adapter's offline state if the
     * fragment is still attached.
     */
    private void reloadOnResume() {
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }
        adapter.onConnected();
    }

    private void loadMoreIfNeeded() {
        int displayCount = (adapter.getCursor() == null) ? 0 : adapter.getItemCount();
        // Fires only between 11 and 499 items and only once per cursor delivery. For example, 25
        // items call loadNews(24), and because skip is non-zero the page is appended.
        if (!bannerShown && displayCount > 10 && displayCount < 500) {
            loadNews(displayCount - 1);
            ((EventTracker) getActivity().getApplication()).trackCategoryLoadRequested(categoryId, false);
            bannerShown = true;
        }
    }

    @Override
    public void onConnected() {
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }
        networkError = false;
        // With no rows yet, the list is faded back in so the loaders can fill it.
        if (adapter == null || adapter.getCursor() == null) {
            crossfadeViews(false, false);
        } else {
            // Relies on the LinearLayoutManager installed in setupRecyclerView.
            int lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            // The resuming toast only appears when the user is looking at the last row.
            if (lastPosition == adapter.getItemCount() - 1) {
                ToastHelper.INSTANCE.showShortResource(getActivity(), R.string.load_error_internet_resuming);
            }
            recyclerView.postDelayed(() -> reloadOnResume(), 3500);
        }

        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
        } else {
            // Reconnection always triggers an immediate fetch instead of waiting for the stored
            // update time.
            scheduleRefresh(true);
        }
    }

    @Override
    public void onDisconnected() {
        // Marks the network as down and stops the periodic refresh; onResume will not restart it
        // until onConnected clears networkError.
        if (adapter != null) adapter.onDisconnected();
        networkError = true;
        cancelScheduledRefresh();
        showError(R.string.load_error_internet);
    }

    @Override
    public boolean isConnected() {
        return ConnectivityHelper.INSTANCE.isOnline(getActivity());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initLoaderManager();
        Loader<?> loader;

        loader = loaderManager.getLoader(categoryId);
        if (loader != null) loaderManager.initLoader(categoryId, null, newsLoaderCallbacks);

        loader = loaderManager.getLoader(LIVE_BANNER_ID_FAKE);
        if (loader != null) loaderManager.initLoader(LIVE_BANNER_ID_FAKE, null, liveBannerLoaderCallbacks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    /**
     * Only binds views and the swipe listener; the adapter is created later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);
        bindViews(view);
        setupSwipeRefresh();
        return view;
    }

    @Override
    public void onDestroy() {
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EventTracker app = (PelbetroApplication) getActivity().getApplication();
        app.trackCategoryArticleOpened(categoryId, (int) id, view.findViewById(R.id.news_big_photo) != null);
        boolean newsWebViewEnabled = PelbetroApplication.loadFeatureFlags(view.getContext()).isNewsWebViewEnabled();

        Intent intent = null;
        View sharedView = null;
        NewsPOJO news = NewsDAO.getNewsById(getContext().getContentResolver(), (int) id);
        if (news != null) {

            // The in-app reader is used only when the global web-view flag is off and the article
            // itself is not marked for a web view. Otherwise the URL is routed, preferring a
            // service intent. A missing row leaves intent null and ends in the toast.
            if (!newsWebViewEnabled && !news.getOpenInWebview()) {
                intent = new Intent(getActivity(), ArticleActivity.class);
                intent.putExtra("articleId", (int) id);
                intent.putExtra("categoryId", categoryId);
                // The article's position within this category's order is passed along, so the
                // reader can page through the category.
                intent.putExtra("position", NewsDAO.getPositionForNewsId(getActivity().getContentResolver(), (int) id, categoryId));
                // Only the in-app reader path sets a shared view, preferring the small photo to
                // the big one.
                sharedView = view.findViewById(R.id.news_small_photo);
                if (sharedView == null) {
                    sharedView = view.findViewById(R.id.news_big_photo);
                }
            } else {

                final Intent serviceIntent = UrlRouter.createServiceIntent(getActivity(), news.getUrl());
                if (serviceIntent != null) {
                    intent = serviceIntent;
                } else {
                    intent = UrlRouter.createIntentForUrl(getActivity(), news.getUrl());
                }

            }
        }

        if (sharedView != null) {
            // The scale-up animation starts from the photo's bounds, which getLeft and getTop give
            // relative to its parent.
            androidx.core.app.ActivityOptionsCompat transitionActivityOptions = androidx.core.app.ActivityOptionsCompat.makeScaleUpAnimation(sharedView, sharedView.getLeft(), sharedView.getTop(), sharedView.getWidth(), sharedView.getHeight());

            androidx.core.content.ContextCompat.startActivity(getActivity(), intent, transitionActivityOptions.toBundle());
        } else {
            if (intent != null) {
                getActivity().startActivity(intent);
            } else {
                ToastHelper.INSTANCE.showLongResource(getContext(), R.string.news_cant_open);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        NewsPOJO news = NewsDAO.getNewsById(getActivity().getContentResolver(), (int) id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getActivity().isInMultiWindowMode()) {
            if (news != null) {
                String url = UrlRouter.buildArticleUrl(news.getId(), news.getTitle());
                ClipData.Item item = new ClipData.Item(url);
                String[] mimeType = new String[1];
                mimeType[0] = ClipDescription.MIMETYPE_TEXT_URILIST;
                ClipData dragData = new ClipData(url, mimeType, item);
                View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
                view.startDragAndDrop(dragData,  // the data to be dragged
                        myShadow,  // the drag shadow builder
                        null,      // no need to use local data
                        View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ);
            } else {
                ToastHelper.INSTANCE.showLongResource(getActivity(), R.string.drag_n_drop_cant_add);
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        // Stops the timer, cancels in-flight requests tagged with screenTag and drops the pending
        // category notifications. onResume starts the refresh again.
        cancelScheduledRefresh();
        ImageCacheManager.getInstance(getActivity()).cancelRequest(screenTag);
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.updateLoadingFooter();
            // Category notifications only go out when the list already has rows; otherwise the
            // first cursor delivery triggers them through crossfadeViews.
            if (adapter.getCursor() != null && adapter.getItemCount() > 0) {
                scheduleCategoryNotify();
            }
        }
        if (!networkError) {
            // Uses the delay from getRefreshDelay, so a recently updated category is not fetched
            // again right away.
            scheduleRefresh(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts with a null cursor; the loaders deliver the stored rows afterwards.
        // crossfadeViews(true, false) then shows the list at once, without animation.
        setupRecyclerView(null);
        initLoaderManager();
        restartLoaders();
        crossfadeViews(true, false);
    }

    /**
     * The order matters: categoryId has to be read before bindCategory, and the callbacks and
     * listeners created here are used later by onViewCreated and loadNews.
     */
    public final void readArguments() {
        this.setHasOptionsMenu(true);
        categoryId = getArguments().getInt(NEWS_CATEGORY_ID_KEY);
        viewPagerPosition = getArguments().getInt("vp_pos");
        bindCategory(categoryId);
        initLoaders();
        initListeners();
    }

    private void onRefresh() {
        // Marks the next cursor delivery as coming from a pull-to-refresh.
        loading = true;
        loadNews(0);
        // Banners are reloaded only if the banner loader already exists, which restartLoaders
        // arranges for categories that show live content.
        if (loaderManager.getLoader(NewsListFragment.LIVE_BANNER_ID_FAKE) != null)
            loaderManager.restartLoader(LIVE_BANNER_ID_FAKE, null, liveBannerLoaderCallbacks);
        ((EventTracker) getActivity().getApplication()).trackCategoryLoadRequested(categoryId, true);
    }

    public final void restartLoaders() {
        // initLoader reuses a loader that already exists, so returning to this fragment redelivers
        // the cached cursor instead of querying again.
        loaderManager.initLoader(categoryId, null, newsLoaderCallbacks);
        if (shouldShowLive()) {
            loaderManager.initLoader(LIVE_BANNER_ID_FAKE, null, liveBannerLoaderCallbacks);
        }
    }

    /**
     * The reverse of showNewsContent: the panel shrinks to 0.8 and fades out while the list fades
     * in after the same delay. The duration is 0 when fast is set or the list is already opaque,
     * otherwise 200 ms.
     */
    public final void crossfadeViews(boolean fast, boolean notifyCategory) {
        swipeRefresh.setRefreshing(false);
        clearAnimations();
        long duration = (fast || swipeRefresh.getAlpha() == 1) ? 0 : 200;
        loadingErrorView.animate().setDuration(duration).alpha(0).scaleX(.8f)
                .scaleY(.8f).setListener(FabAnimations.createHideOnEndListener(loadingErrorView)).start();
        swipeRefresh.animate().setDuration(duration)
                .alpha(1).setStartDelay(duration).setListener(FabAnimations.createShowOnStartListener(swipeRefresh)).start();
        if (notifyCategory) scheduleCategoryNotify();
    }

    public final ForegroundBoundedLinearLayout createBannerView(LiveBannerPOJO banner, LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching; addBanners adds the view to the container.
        ForegroundBoundedLinearLayout bannerView = (ForegroundBoundedLinearLayout) inflater.inflate(R.layout.live_banner, container, false);
        return bindBannerView(banner, bannerView);
    }

    public final ForegroundBoundedLinearLayout bindBannerView(LiveBannerPOJO banner, ForegroundBoundedLinearLayout bannerView) {
        TextView team1 = bannerView.findViewById(R.id.live_banner_team1);
        TextView team2 = bannerView.findViewById(R.id.live_banner_team2);
        ForegroundBoundedLinearLayout scoreView = bannerView.findViewById(R.id.live_banner_score_container);
        scoreView.setTouchEnabled(false);
        TextView scoreLine1 = bannerView.findViewById(R.id.live_banner_score_line1);
        TextView scoreLine2 = bannerView.findViewById(R.id.live_banner_score_line2);
        TextView nonSport = bannerView.findViewById(R.id.live_banner_non_sport);
        int grayColor = getResources().getColor(R.color.text_gray);
        // A discipline id of 0 marks a non-sport banner: it shows only the title with a live
        // label, and the score box and second team are hidden.
        if (banner.getDisciplineId() == 0) {
            scoreView.setVisibility(View.GONE);
            team2.setVisibility(View.GONE);
            team1.setText(banner.getTitle());
            nonSport.setText(R.string.live_title_caps);
            nonSport.setCompoundDrawablesWithIntrinsicBounds(banner.getColoredDotForLiveBanner(), 0, 0, 0);
            nonSport.setTextColor(grayColor);
            nonSport.setTypeface(scoreLine2.getTypeface(), Typeface.ITALIC);
            nonSport.setVisibility(View.VISIBLE);
        } else {
            team1.setText(banner.getTeam1());
            team2.setText(banner.getTeam2());
            scoreLine2.setCompoundDrawablesWithIntrinsicBounds(banner.getColoredDotForLiveBanner(), 0, 0, 0);
            // For a future event, the first line shows the start prefix plus the time as HH:mm in
            // the default locale, or the raw start string when no date is given. Both lines become
            // italic and gray.
            if (banner.isStatusFuture()) {
                Date startDate = banner.getStartDate();
                if (startDate != null) {
                    Calendar cal = Calendar.getInstance(Locale.getDefault());
                    cal.setTimeInMillis(startDate.getTime());
                    final String hm = DateFormat.format("HH:mm", cal).toString();
                    scoreLine1.setText(getString(R.string.live_title_start_prefix) + " " + hm);
                } else if (banner.getStartDateString() != null) {
                    scoreLine1.setText(getString(R.string.live_title_start_prefix) + " " + banner.getStartDateString());
                }
                scoreLine2.setText(R.string.live_title_caps);
                scoreLine2.setTypeface(scoreLine2.getTypeface(), Typeface.ITALIC);
                scoreLine1.setTypeface(scoreLine1.getTypeface(), Typeface.ITALIC);
                scoreLine1.setTextColor(grayColor);
                scoreLine2.setTextColor(grayColor);
            } else {
                // An empty or null score shows "VS.", so "2:1" stays "2:1" while "" becomes "VS.".
                String newScore = (banner.getScore() != null && banner.getScore().length() > 0) ? banner.getScore() : "VS.";
                String oldScore = scoreLine1.getText().toString();
                scoreLine1.setText(newScore);
                scoreLine1.setTypeface(scoreLine1.getTypeface(), Typeface.BOLD);

                // Counts as changed only when the view already showed text that differs. A freshly
                // inflated view has empty text, so it never triggers the tap; going from "1:0" to
                // "2:0" does.
                boolean scoreChanged = (oldScore.length() > 0) && (!oldScore.equals(newScore));

                String scorePlus = banner.getScorePlus();
                if (TextFormatter.INSTANCE.hasText(scorePlus)) {
                    String oldScorePlus = scoreLine2.getText().toString();
                    scoreLine2.setText(scorePlus);
                    // A change in the extra score line counts as a score change too.
                    if (oldScorePlus.length() > 0 && !oldScorePlus.equals(scorePlus)) {
                        scoreChanged = true;
                    }
                } else {
                    scoreLine2.setTextColor(grayColor);
                    scoreLine2.setTypeface(scoreLine2.getTypeface(), Typeface.ITALIC);
                    scoreLine2.setText(getString(R.string.live_title_caps));
                }
                if (scoreChanged) {
                    SportLiveRecyclerItem.simulateTap(scoreView);
                }
            }
        }

        // Banners without a URL get no click listener from this method.
        if (TextFormatter.INSTANCE.hasText(banner.getUrl())) bannerView.setOnClickListener(new LiveBannerClickListener(banner));

        return bannerView;
    }

    public final void addBanners(LiveBannerPOJO.List live) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int size = live.size();
        // An empty list leaves the existing views and their visibility as they are; a non-empty
        // list rebuilds every view from scratch.
        if (size > 0) {
            bannerContainer.removeAllViews();
            for (int i = 0; i < size; i++) {
                LiveBannerPOJO banner = live.get(i);
                bannerContainer.addView(createBannerView(banner, inflater, bannerContainer));
            }
            bannerContainer.setVisibility(View.VISIBLE);
        }
    }

    public final void bindViews(View view) {
        recyclerView = view.findViewById(R.id.fragment_news_recyclerview);
        swipeRefresh = view.findViewById(R.id.fragment_news_listview_swipe_refresh);
        loadingErrorView = view.findViewById(R.id.fragment_news_loading_error);
        // The message view is looked up inside the error panel, not in the whole layout.
        errorMessage = loadingErrorView.findViewById(R.id.fragment_news_error_message);
        loadingErrorView.findViewById(R.id.fragment_news_list_wifi_settings_button).setOnClickListener((v) -> openWifiSettings(v));
        loadingErrorView.findViewById(R.id.fragment_news_list_refresh_button).setOnClickListener(v -> retryLoad(v));
        bannerContainer = view.findViewById(R.id.fragment_news_live_banner_list);
    }

    public final void initListeners() {
        newsResultListener = new NewsResultListener();
        // The Volley error details are not used; every failure shows the same news error.
        newsErrorListener = error -> onNewsError(error);
    }

    private void onNewsError(VolleyError error) {
        showError(R.string.load_error_news);
    }

    public final void initLoaderManager() {
        // Scoped to this fragment, and fetched again after a configuration change.
        loaderManager = LoaderManager.getInstance(this);
    }

    public final void setupRecyclerView(Cursor cursor) {
        // Each call creates a new adapter and installs it with the vertical layout manager.
        adapter = new NewsListAdapter(getActivity(), recyclerView, cursor);
        LinearLayoutManager layoutManager = new RecyclerAdapterUtils.LinearLayoutAwareLayoutChildrenManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter.setOrientation(getResources().getConfiguration().orientation);

        recyclerView.setAdapter(adapter);

        adapter.setItemListeners(this, this);
        // The adapter calls back into loadMoreIfNeeded, which applies the size limits and the
        // once-per-cursor rule.
        adapter.setLoadMoreListener(() -> loadMoreIfNeeded());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Holds the latest scroll state reported by the list.
            public int scrollState = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                this.scrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A fling that reaches the very top while settling is stopped at that point.
                if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                    int offset = recyclerView.computeVerticalScrollOffset();
                    if (offset == 0) recyclerView.stopScroll();
                }
            }
        });
        // Applies the host activity's bottom inset to the footer right away.
        setInsetBottom(((PelbetroActivity) getActivity()).getInsetBottom());
    }

    public final boolean shouldShowLive() {
        // Returns false while the category row is unknown.
        return category != null && category.getShowLive();
    }

    private void openWifiSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(intent);
    }

    private void retryLoad(View view) {
        // Checks the connection first. When online, it goes through the same path as a
        // reconnection; when offline, it only shows the toast.
        if (ConnectivityHelper.INSTANCE.isOnline(view.getContext())) {
            onConnected();
        } else {
            ToastHelper.INSTANCE.showLongResource(getContext(), R.string.load_error_internet);
        }
    }

    public class LiveBannerClickListener implements View.OnClickListener {
        /**
         * Holds the banner captured when the view was bound, so a rebound view uses the URL of its
         * latest banner.
         */
        public final LiveBannerPOJO banner;

        public LiveBannerClickListener(LiveBannerPOJO banner) {
            this.banner = banner;
        }

        @Override
        public void onClick(View v) {
            UrlRouter.openLink(getActivity(), banner.getUrl());
        }
    }

    public class NewsResultListener implements Response.Listener<NewsPOJO.List> {
        public boolean shouldReplace = false;

        public NewsResultListener() {
        }

        @Override
        public void onResponse(NewsPOJO.List results) {
            try {
                ContentResolver contentResolver = getActivity().getContentResolver();
                if (results.size() == 0) {
                    adapter.setHasMore(false);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.setHasMore(true);
                    NewsDAO.saveList(contentResolver, results, categoryId, shouldReplace, WidgetCategoryDAO.isCategoryOutdated(contentResolver, categoryId));
                    WidgetCategoryDAO.updateCategoryLastUpdateTime(contentResolver, categoryId, new Date());
                }
            } catch (Exception e) {
                showError(R.string.load_error_news);
            }
        }

        public void setShouldReplace(boolean flag) {
            shouldReplace = flag;
        }
    }

    public class NewsCursorCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        public NewsCursorCallbacks() {
        }

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // Filters by the categoryId at creation time and orders rows newest first, then by
            // weight.
            return new CursorLoader(getActivity(), PelbetroContract.News.CONTENT_URI,
                    PelbetroContract.News.PROJECTION_ALL, "category_id=?", new String[]{String.valueOf(categoryId)}, "newest DESC, weight DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            // A cursor that arrives after the activity is gone is closed here instead of being
            // handed to the adapter.
            if (getActivity() == null || getActivity().isFinishing() || cursor == null || cursor.isClosed()) {
                if (cursor != null && !cursor.isClosed()) cursor.close();
                return;
            }
            // Re-reads the category, because a refresh may have changed its row or its live
            // setting.
            bindCategory(categoryId);
            // True for the first cursor only; that first delivery is what triggers the category
            // notifications through crossfadeViews.
            boolean wereTheNews = adapter.getCursor() == null;
            adapter.setHasMore(true);
            adapter.swapCursor(cursor, loading);
            // Clears the load-more guard and the pull-to-refresh marker for the next round.
            bannerShown = false;
            loading = false;
            crossfadeViews(false, wereTheNews);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
            // Drops the adapter's cursor when the loader's data is reset.
            adapter.changeCursor(null);
        }
    }

    public class LiveBannerCallbacks implements LoaderManager.LoaderCallbacks<LiveBannerPOJO.List> {

        public LiveBannerCallbacks() {
        }

        @Override
        public Loader<LiveBannerPOJO.List> onCreateLoader(int i, Bundle bundle) {
            Loader<LiveBannerPOJO.List> loader = new LiveBannerLoader(getActivity());
            // Starts the fetch immediately instead of waiting for the loader to be started.
            loader.forceLoad();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LiveBannerPOJO.List> cursorLoader, LiveBannerPOJO.List plasmoids) {
            // Null or empty results, or a category without live content, leave the current banners
            // on screen.
            if (getActivity() == null || getActivity().isFinishing() || plasmoids == null || plasmoids.size() <= 0 || category == null || !category.getShowLive()) {
                return;
            }
            ArrayList<Integer> oldPlasmoids = LiveBannerPOJO.Companion.getArrayWithCurrentLiveBannerIds(liveBanners);
            ArrayList<Integer> newPlasmoids = LiveBannerPOJO.Companion.getArrayWithCurrentLiveBannerIds(plasmoids);
            // Must be assigned before rebindBannerViews runs, since that method reads liveBanners
            // by index.
            liveBanners = plasmoids;

            // Reuses the views only when the banner ids match and the view count equals the new
            // list's size; any other case rebuilds them through addBanners.
            boolean equal = ContentOnlyResizableRecyclerItem.sameIntegers(oldPlasmoids, newPlasmoids) && newPlasmoids.size() == bannerContainer.getChildCount();
            if (equal) {
                rebindBannerViews();
            } else {
                addBanners(plasmoids);
            }
        }

        @Override
        public void onLoaderReset(Loader<LiveBannerPOJO.List> cursorLoader) {

        }
    }
}
