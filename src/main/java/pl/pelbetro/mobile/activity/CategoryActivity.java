/*
 * Shows news categories as pages of a view pager, with a scrollable tab strip that is added to the
 * app bar at runtime. init reads the starting page from "page_result", builds the tabs and the
 * pager, and creates a network monitor. Once the tabs are laid out, it reports the first page and
 * installs touch listeners. A touch on the pager or on any tab view records the current category
 * and whether a swipe or a tab caused the change, and onPageSelected then reports the move from
 * that category to the new one. Connectivity, inset and configuration events go to the pager
 * adapter.
 */
package pl.pelbetro.mobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.SmoothScrollViewPager;
import androidx.viewpager.widget.ViewPager;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.google.android.material.tabs.TabLayout;

import app.adapter.WidgetCategoryPagerAdapter;
import app.article.fragment.NewsListFragment;
import app.config.UrlRouter;
import app.imageloader.ImageCacheManager;
import app.analytics.tracking.EventTracker;
import app.analytics.tracking.EventTracker.NavigationMethod;
import app.util2.ConnectivityHelper;
import app.util2.ScreenInsets;
import app.util2.ServiceUtils;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.webview.ServiceWebActivity;
import pl.pelbetro.mobile.model.TtsArticle;
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;

public class CategoryActivity
        extends ExternalServicesActivity implements ViewPager.OnPageChangeListener,
        ConnectivityHelper.NetworkChangeListener, NewsListFragment.CategoryNotifier {

    /**
     * pageIndex is the starting page from the extras and then the last page onPageSelected
     * accepted; selectedCategoryId stays -1 until a touch records the category shown before a page
     * change.
     */
    public int pageIndex = 0, selectedCategoryId = -1;
    public WidgetCategoryPagerAdapter pagerAdapter;
    public SmoothScrollViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Created in init; onResume sets its listener and onDisconnected stops it.
     */
    public ConnectivityHelper.NetworkMonitor pageLoader;
    /**
     * Null until the first touch; after that it keeps whichever source was set last.
     */
    public NavigationMethod pageChangeSource = null;

    public void cancelPageLoading() {
        pageLoader.stop();
    }

    /**
     * Returns category id of selected page.
     */
    public int getCurrentCategoryId() {
        // -1 also means that no adapter exists yet, which onCategoryReady treats as no match.
        return pagerAdapter == null ? -1 : pagerAdapter.getCategoryIdAt(pageIndex);
    }

    /**
     * Returns index of currently selected page.
     */
    public int getCurrentPage() {
        return pageIndex;
    }

    /**
     * Hides the bar under the tabs that runs until the first page shows its news or its error.
     */
    public void hideLoadingIndicator() {
        findViewById(R.id.activity_category_loading_indicator).setVisibility(View.GONE);
    }

    public final void createPageLoader() {
        pageLoader = new ConnectivityHelper.NetworkMonitor(this);
    }

    /**
     * Needs both viewPager and tabLayout, so it runs last in init. The adapter is bound before the
     * current item is set to pageIndex. The pager's touch listener returns false, so it only
     * records the swipe and the pager still scrolls. onTabsReady is posted so that it runs after
     * the tabs are set up from the pager.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void setupViewPager() {
        pagerAdapter = new WidgetCategoryPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(pageIndex);
        viewPager.addOnPageChangeListener(this);
        viewPager.setOnTouchListener((v, motionEvent) -> onSwipeTouch(v, motionEvent));
        tabLayout.post(() -> onTabsReady());
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void attachTouchListeners(ViewGroup rootView) {
        for (int childIndex = 0; childIndex < rootView.getChildCount(); childIndex++) {
            View child = rootView.getChildAt(childIndex);
            child.setOnTouchListener((v, motionEvent) -> onTabTouch(v, motionEvent));
            if (child instanceof ViewGroup) {
                attachTouchListeners((ViewGroup) child);
            }
        }
    }

    /**
     * Keeps the current pageIndex when the extras or the key are missing.
     */
    public final void readPageResult() {
        Bundle args = getIntent().getExtras();
        if (args != null) {
            pageIndex = args.getInt("page_result", pageIndex);
        }
    }

    @Override
    public String getActionBarTitle() {
        return getResources().getString(R.string.title_activity_category);
    }

    @Override
    public String getScreenName(Object data) {
        // As on the article screen, data must be a non-null Integer, or the cast or unboxing
        // fails.
        int categoryId = (int) data;

        String activityName = CategoryActivity.this.getClass().getSimpleName();
        return activityName + " category id: " + categoryId;
    }

    @Override
    public int getStatusBarColor() {
        return ContextCompat.getColor(this, R.color.tsi_blue_dark);
    }

    /**
     * readPageResult runs first so setupViewPager opens the requested page; initActionBar creates
     * the tabs and initLayoutVariables finds the pager before setupViewPager uses both.
     */
    public final void init() {
        readPageResult();
        initActionBar();
        initLayoutVariables();
        createPageLoader();
        setupViewPager();
    }

    @Override
    public void initActionBar() {
        // The base action bar setup runs before the tab strip is added.
        super.initActionBar();

        LinearLayout appBar = findViewById(R.id.appbar);
        tabLayout = new TabLayout(appBar.getContext());
        ViewCompat.setElevation(tabLayout, ViewCompat.getElevation(getToolbar()));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.background_hc));
        tabLayout.setTabTextColors(
                ContextCompat.getColor(this, R.color.text_color_secondary),
                ContextCompat.getColor(this, R.color.text_color_primary_hc));
        tabLayout.setTag("tabLayout");
        appBar.addView(tabLayout);
    }

    @Override
    public void initLayoutVariables() {
        super.initLayoutVariables();
        viewPager = findViewById(R.id.activity_category_viewpager);
    }

    @Override
    public boolean matchFullscreenConditions() {
        return ScreenInsets.isPortrait(this);
    }

    @Override
    public void onConnected() {
        // Ignored while finishing; the adapter is null until setupViewPager runs.
        if (isFinishing()) {
            return;
        }
        if (pagerAdapter != null) {
            pagerAdapter.onConnected();
        }
    }

    @Override
    public boolean onCategoryReady(WidgetCategoryPOJO category, int secondsShown) {
        // Only the category on the current page matches, and never while that id is -1. No
        // seconds shown (zero or less) reports a share title made of the screen title and the
        // category's full name; a positive count is recorded per category as its showing time.
        int currentCategoryId = getCurrentCategoryId();
        hideLoadingIndicator();
        if (currentCategoryId >= 0 && category.getCategoryId() == currentCategoryId) {
            if (secondsShown <= 0) {
                String title = PelbetroApplication.getScreenTitle(this) + " " + category.getFullname();
                getGATrackingInterface().recordScreenOpened(this, title, String.valueOf(category.getCategoryId()));
            } else {
                getGATrackingInterface().trackCategoryShowingTime(category.getCategoryId(), secondsShown);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Adapter fragments are refreshed after the base class has handled the change.
        if (pagerAdapter != null) {
            pagerAdapter.refreshFragments();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news, menu);
        // The search item is visible only when a "search" web service is configured.
        WebServicePOJO form = UrlRouter.getServiceByType(this, "search");
        menu.findItem(R.id.action_search).setVisible(form != null);

        return true;
    }

    @Override
    public void onInsetChanged(int left, int top, int right, int bottom) {
        super.onInsetChanged(left, top, right, bottom);
        if (pagerAdapter != null) {
            pagerAdapter.updateFragmentsPage(bottom);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle args = intent.getExtras();
        if (args != null) {
            // page_result defaults to the current page, so an intent without it leaves the page
            // unchanged; for example, while page 3 is showing, such an intent stays on page 3.
            viewPager.setCurrentItem(args.getInt("page_result", viewPager.getCurrentItem()));

            // The new intent is kept only when it carries a push message; otherwise getIntent
            // still returns the earlier intent.
            if (args.containsKey(PushMessagePOJO.class.getSimpleName())) {
                setIntent(intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both actions open a screen and then report the item title with the category of the
        // current page. Search returns true even when no search service exists, so the tap is
        // consumed and no screen opens.
        EventTracker app = (PelbetroApplication) getApplication();

        if (id == R.id.action_alert) {
            ServiceUtils.reportShortcutUsedIfSupported(this, "alert");
            Intent intent = new Intent(this, AlertActivity.class);
            startActivity(intent);
            app.trackCategoryActionItemClick(pagerAdapter.getCategoryIdAt(viewPager.getCurrentItem()),
                    item.getTitle().toString());
            return true;
        }
        if (id == R.id.action_search) {
            WebServicePOJO form = UrlRouter.getServiceByType(this, "search");
            if (form != null) {
                ServiceUtils.reportShortcutUsedIfSupported(this,
                        ServiceUtils.serviceShortcutId(form.getType()));
                Intent intent = ServiceWebActivity.createIntent(this, form, null);
                startActivity(intent);
                app.trackCategoryActionItemClick(pagerAdapter.getCategoryIdAt(viewPager.getCurrentItem()),
                        item.getTitle().toString());
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pageIndex) {
        // The screen is tracked on every call, including the one from onTabsReady, but the rest
        // runs only when the page really changes. For example, with pageIndex 0 and page 2
        // selected, the shortcut is reported and pageIndex becomes 2. The adapter is told, and
        // navigation from selectedCategoryId to page 2's category is tracked with the last touch
        // source.
        int categoryId = pagerAdapter.getCategoryIdAt(pageIndex);
        getGATrackingInterface().trackScreen(this, getScreenName(categoryId), null);
        if (pageIndex == this.pageIndex) {
            return;
        }
        ServiceUtils.reportShortcutUsedIfSupported(this,
                ServiceUtils.categoryShortcutId(categoryId));

        this.pageIndex = pageIndex;
        pagerAdapter.onPageSelected(pageIndex);
        getGATrackingInterface().trackNavigation(selectedCategoryId,
                                    categoryId, pageChangeSource);
    }

    @Override
    public void onPause() {
        ImageCacheManager.getInstance(this).cancelRequest("newsscreen");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Null before init; the listener is set again on every resume.
        if (pageLoader != null) {
            pageLoader.setListener(this);
        }
    }

    @Override
    public void onDisconnected() {
        // Loading is stopped before the adapter reacts; unlike onConnected, this also runs while
        // the activity is finishing.
        cancelPageLoading();
        if (pagerAdapter != null) {
            pagerAdapter.onDisconnected();
        }
    }

    private boolean onSwipeTouch(View v, MotionEvent motionEvent) {
        // Returns false so the pager still gets the touch; the category recorded here is the one
        // before the swipe.
        selectedCategoryId = pagerAdapter.getCategoryIdAt(viewPager.getCurrentItem());
        pageChangeSource = NavigationMethod.SWIPE;
        return false;
    }

    @Override
    public boolean isConnected() {
        // False until an adapter exists.
        return pagerAdapter != null && pagerAdapter.isConnected();
    }

    @Override
    public void reportMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Category id -1 is reported when no adapter exists yet.
        String screenName = getScreenName(getCurrentCategoryId());
        getGATrackingInterface().trackMultiWindowModeChanged(screenName,
                            isInMultiWindowMode,
                            new Pair<>(
                                    "category id", String.valueOf(getCurrentCategoryId()))
        );
    }

    @Override
    public void reportPictureInPictureModeChanged(boolean isInPipMode) {
        String screenName = getScreenName(getCurrentCategoryId());
        getGATrackingInterface().trackPictureInPictureModeChanged(screenName,
                            isInPipMode,
                            new Pair<>(
                                    "category id", String.valueOf(getCurrentCategoryId()))
        );
    }

    private boolean onTabTouch(View v, MotionEvent motionEvent) {
        selectedCategoryId = pagerAdapter.getCategoryIdAt(viewPager.getCurrentItem());
        pageChangeSource = NavigationMethod.TAB;
        return false;
    }

    // Runs after the tabs are laid out: reports the initial page and tracks tab touches
    private void onTabsReady() {
        // The bounds check skips reporting when the adapter is empty. When the requested page
        // exists, pageIndex already equals the current item, so onPageSelected only tracks the
        // screen and returns early.
        if (pagerAdapter.getCount() > viewPager.getCurrentItem()) {
            onPageSelected(viewPager.getCurrentItem());
        }

        attachTouchListeners(tabLayout);
    }

    @Override
    public void trackOnHomePressed() {
        getGATrackingInterface()
                .trackToolbarIconPressed(getScreenName(getCurrentCategoryId()), true);
    }

    /**
     * Automatic tracking is off; onPageSelected reports each page.
     */
    @Override
    public boolean autoActivityTracking() {
        return false;
    }

    /**
     * The speech layout hooks and the location callbacks do nothing here, and both GPS dialog
     * factories return null.
     */
    @Override
    public void hideArticleToSpeechLayout(boolean triggeredByGesture) {
    }

    @Override
    public void onLocationDisabled() {
    }

    @Override
    public void onLocationEnabled() {
    }

    @Override
    public AlertDialog prepareEnableGPSDialog() {
        return null;
    }

    @Override
    public AlertDialog prepareGPSNotReadyDialog() {
        return null;
    }

    @Override
    public void showArticleToSpeechLayout(TtsArticle article, boolean show, boolean auto) {
    }
}
