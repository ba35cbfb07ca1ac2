/*
 * Shows the news of one widget category as swipeable pages and can lay a fullscreen gallery
 * fragment over them. Arguments come from saved state or intent extras; init then builds the
 * pager, unless config must be refreshed first, in which case onConfigResponse builds it or
 * finishes when the category no longer exists. onPageSelected tracks swipes and, on the last
 * loaded page, requests the next batch of news; onResponse saves that batch and refreshes the
 * adapter. The gallery overlay opens in onGalleryLoaded and closes through onArticleLoaded, with
 * the container's TransitionDrawable run forward and back in step.
 */
package pl.pelbetro.mobile.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Date;
import java.util.Iterator;

import app.adapter.GalleryAdapter;
import app.adapter.ArticlePagerAdapter;
import app.article.fragment.ArticleFragment;
import app.article.fragment.ArticleState;
import app.analytics.tracking.EventTracker.DismissMethod;
import app.api.NewsWidgetRequest;
import app.imageloader.ImageCacheManager;
import app.onboarding.ArticleSwipeOnboarding;
import app.util2.RateUsDialogs;
import app.util2.ScreenInsets;
import app.util2.TrafficCheckScheduler;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.model.QueryPostMethod;
import pl.pelbetro.mobile.model.TtsArticle;
import pl.pelbetro.mobile.model.db.dao.NewsDAO;
import pl.pelbetro.mobile.model.db.dao.NewsReadDAO;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.ConfigPOJO;
import pl.pelbetro.mobile.model.pojo.NewsPOJO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePhotoPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleVideoPOJO;

public class ArticleActivity extends ExternalServicesActivity implements ViewPager.OnPageChangeListener,
        Response.Listener<NewsPOJO.List>, Response.ErrorListener, GalleryAdapter.GalleryHost,
        ArticleFragment.ArticleHostCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null until setupPager runs, which is why most callbacks check it before use.
     */
    public ArticlePagerAdapter adapter;

    public ViewPager viewPager;
    public View fullscreenContainer;
    public WidgetCategoryPOJO widgetCategory;

    public int articleId;
    public int categoryId = 0;
    /**
     * Index of the selected page. Inside onPageSelected it still holds the previous page until the
     * end of that method, which is how swipe direction is found.
     */
    public int position;
    /**
     * Counts page changes. The pre-increment compared with 4 sets the rate-us reason on the fourth
     * swipe only.
     */
    public int swipeCount = 0;
    /**
     * Last seen negation of TrafficCheckScheduler.isReadOnly, compared in
     * onSharedPreferenceChanged to detect a change.
     */
    public boolean settingFlag = true;

    /**
     * Returns -1 before the adapter exists. Tracking calls and canDisplayArticle rely on that
     * value.
     */
    public int getCurrentArticleId() {
        return adapter == null ? -1 : adapter.getNewsIdAt(position);
    }

    public final void setupPager() {
        // A new adapter replaces any earlier one, so this method can rebuild the pager at any
        // time.
        adapter = new ArticlePagerAdapter(getSupportFragmentManager(), this, categoryId, position);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position, false);
        // Removing before adding keeps this listener from being registered twice when setupPager
        // runs again.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        // The listener is attached after setCurrentItem, so the first page fires no callback.
        // Calling onPageSelected here runs tracking and the next-page check for it; this.position
        // already equals the index, so no swipe is counted.
        onPageSelected(viewPager.getCurrentItem());
        viewPager.setPageMargin(ScreenInsets.getInstance(this).dpToPx(8.0F));
        viewPager.setPageMarginDrawable(R.color.background_hc);
    }

    public final void registerPreferences() {
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        settingFlag = !TrafficCheckScheduler.isReadOnly(this);
    }

    @Override
    public void onResponse(final NewsPOJO.List response) {
        // Null or empty results, or a finishing activity, leave the stored news untouched.
        if (response != null && !response.isEmpty() && !isFinishing()) {
            ContentResolver contentResolver = getContentResolver();

            NewsDAO.saveList(contentResolver, response, categoryId, false, WidgetCategoryDAO.isCategoryOutdated(contentResolver, categoryId));

            // Checked again after saving, so a finishing activity neither stamps the update time
            // nor touches the pager.
            if (isFinishing()) {
                return;
            }

            WidgetCategoryDAO.updateCategoryLastUpdateTime(contentResolver, categoryId, new Date());
            // ensurePagerSetup returns true only when it just built a fresh pager, which already
            // reads the saved data. Otherwise the existing adapter has to be notified.
            if (!isFinishing() && !ensurePagerSetup()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the pager only when the adapter, the view or the view's adapter is missing, and
     * reports whether it did. initLayoutVariables runs first so viewPager is found.
     */
    public final boolean ensurePagerSetup() {
        if (!isFinishing()) {
            if (adapter == null || viewPager == null || viewPager.getAdapter() == null) {
                initLayoutVariables();
                setupPager();
                return true;
            }
        }
        return false;
    }

    public final void readArguments(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // categoryId falls back to 0 when neither source has it. articleId and position keep their
        // current values as defaults.
        categoryId = 0;

        // Saved state is used only if it holds categoryId. A recreated activity then returns to
        // the last viewed page instead of the one in the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("categoryId")) {
            articleId = savedInstanceState.getInt("articleId", articleId);
            categoryId = savedInstanceState.getInt("categoryId", categoryId);
            position = savedInstanceState.getInt("position", position);
        } else if (extras != null) {
            articleId = extras.getInt("articleId", articleId);
            categoryId = extras.getInt("categoryId", categoryId);
            position = extras.getInt("position", position);
        }

        // May be null. The title is then empty and no further pages are requested.
        widgetCategory = WidgetCategoryDAO.getWidgetCategoryById(getContentResolver(), categoryId);
    }

    @Override
    public void onArticleLoaded(ArticleState articleState, boolean keepFragment) {
        articleState.close(keepFragment);
        TransitionDrawable transition = (TransitionDrawable) fullscreenContainer.getBackground();
        transition.reverseTransition(200);
    }

    @Override
    public boolean canDisplayArticle(ArticlePOJO article, int position) {
        int currentId = getCurrentArticleId();
        if (currentId < 0 || article == null || article.getId() != currentId) {
            return false;
        }

        // A position of 0 or less counts as a first display: the screen, the shown article and a
        // view query are recorded. Any other position is reported as reading progress.
        if (position <= 0) {
            String appName = PelbetroApplication.getScreenTitle(this);
            String shareText = appName + ": " + article.getShareUrl();
            getGATrackingInterface().recordScreenOpened(this, shareText, String.valueOf(article.getId()));

            getGATrackingInterface().trackArticleShown(article.getShareUrl(), article.getId());

            PelbetroApplication app = (PelbetroApplication) getApplication();
            // first_view is computed before the read-table insert below, so it is true only the
            // first time this article is shown.
            app.getConfigManager().queueQuery(
                    QueryPostMethod.Method.NEWS_VIEW,
                    new Pair<>("id_news", String.valueOf(article.getId())),
                    new Pair<>("first_view", String.valueOf(!NewsReadDAO.Companion.getNewsById(getContentResolver(), article.getId())))
            );
        } else {
            getGATrackingInterface().trackArticleReadingTime(article.getShareUrl(), article.getId(), position);
        }

        // Adds the article to the read table if it is not there yet.
        if (!NewsReadDAO.Companion.getNewsById(getContentResolver(), article.getId())) {
            NewsReadDAO.Companion.insertNewsRead(article.getId(), getContentResolver());
        }

        return true;
    }

    @Override
    public String getActionBarTitle() {
        return widgetCategory == null ? "" : widgetCategory.getFullname();
    }

    @Override
    public String getScreenName(Object identifier) {
        // The identifier must be an Integer, since it is cast to int. Callers pass article ids.
        int article = (int) identifier;
        return getClass().getSimpleName() + " article id: " + article;
    }

    @Override
    public void onGalleryLoaded(int articleId, int position, SparseArray<ArticlePhotoPOJO> gallery1,
                                SparseArray<ArticlePhotoPOJO> gallery2, SparseArray<ArticleVideoPOJO> gallery3) {
        // Retaining the instance keeps the gallery state and data across configuration changes.
        ArticleState articleState = new ArticleState();
        articleState.setRetainInstance(true);
        Bundle arguments = new Bundle();
        arguments.putInt("article_id", articleId);
        arguments.putInt("position", position);
        articleState.setArguments(arguments);
        articleState.setGalleryData(gallery1, gallery2, gallery3);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.swipe_top_in, R.anim.swipe_top_out);
        // Replaces whatever fragment the fullscreen container holds.
        transaction.replace(fullscreenContainer.getId(), articleState);
        transaction.commit();

        TransitionDrawable transition = (TransitionDrawable) fullscreenContainer.getBackground();
        // The background fades in over 200 ms while the fragment slides in.
        transition.startTransition(200);
    }

    @Override
    public void hideArticleToSpeechLayout(boolean hasNext) {
        super.hideArticleToSpeechLayout(hasNext);
        if (adapter != null) {
            adapter.setPagesActive(hasNext);
        }
    }

    /**
     * Layout variables must be set before the action bar and the pager. When config must be
     * refreshed first, the pager is built later from onConfigResponse.
     */
    public final void init() {
        initLayoutVariables();
        initActionBar();
        if (!shouldUpdateConfigBeforeContent()) {
            setupPager();
        }

        registerPreferences();
    }

    @Override
    public void initLayoutVariables() {
        super.initLayoutVariables();
        viewPager = findViewById(R.id.article_pager);
        fullscreenContainer = findViewById(R.id.activity_pelbetro_fullscreen_container);

        // After recreation a retained ArticleState may already fill the container.
        // startTransition(0) jumps the background to its end state so it matches the visible
        // overlay.
        if (getSupportFragmentManager().findFragmentById(fullscreenContainer.getId()) instanceof ArticleState) {
            TransitionDrawable transition = (TransitionDrawable) fullscreenContainer.getBackground();
            transition.startTransition(0);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Errors are only printed. The pager keeps the pages it already has.
        error.printStackTrace();
    }

    @Override
    public boolean matchFullscreenConditions() {
        return ScreenInsets.isPortrait(this);
    }

    @Override
    public boolean getActionBarTransparent() {
        return true;
    }

    @Override
    public void onArticleToSpeechEnabled(int visibleCount) {
        super.onArticleToSpeechEnabled(visibleCount);
        if (adapter != null) {
            adapter.updatePagesOffset(visibleCount);
        }
    }

    @Override
    public void onBackPressed() {
        // Fragment transactions are skipped once the activity is finishing.
        if (isFinishing()) {
            super.onBackPressed();
            return;
        }

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.activity_pelbetro_fullscreen_container);
        if (currentFragment != null && currentFragment.isAdded()) {
            if (currentFragment instanceof ArticleState) {
                ArticleState articleState = (ArticleState) currentFragment;
                // The gallery overlay is closed with its fragment kept and logged as dismissed by
                // back. Any other fragment in the container is simply removed.
                onArticleLoaded(articleState, true);
                getGATrackingInterface().trackGalleryListClosed(articleState.getArticleId(), DismissMethod.BACK_PRESSED);
            } else {
                getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigResponse(ConfigPOJO response) {
        if (response != null) {
            // Linear scan of the widget list for this category. If it is absent, the activity
            // finishes; a null response still builds the pager from stored data.
            Iterator<WidgetCategoryPOJO> iterator = response.getWidgetList().iterator();
            boolean categoryExists = false;
            while (iterator.hasNext()) {
                if (iterator.next().getCategoryId() == categoryId) {
                    categoryExists = true;
                    break;
                }
            }
            if (categoryExists) {
                ensurePagerSetup();
            } else {
                finish();
            }
        } else {
            ensurePagerSetup();
        }
    }

    @Override
    public boolean autoActivityTracking() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Pages are made visible before the platform handles the configuration change.
        if (adapter != null) {
            adapter.setPagesVisible(true);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        readArguments(savedInstanceState);
        init();
        ArticleSwipeOnboarding.show(this);
    }

    @Override
    public void onDestroy() {
        // Matches registerPreferences, so the listener is removed before the activity is gone.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        if (adapter != null) {
            adapter.release();
        }
        super.onDestroy();
    }

    @Override
    public void onInsetChanged(int left, int top, int right, int bottom) {
        super.onInsetChanged(left, top, right, bottom);
        if (adapter != null) {
            // The bottom inset is passed to the pages and to a gallery overlay that is showing, so
            // both can pad their content.
            adapter.updatePagesIndex(bottom);
        }

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.activity_pelbetro_fullscreen_container);
        if (currentFragment instanceof ArticleState && currentFragment.isAdded()) {
            ((ArticleState) currentFragment).applyInsetBottom(bottom);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // These pager callbacks arrive only after setupPager has attached the listener, and by
        // then the adapter exists.
        adapter.onPageScrollStateChanged(state);
    }

    @Override
    public void onLocationDisabled() {
    }

    @Override
    public void onLocationEnabled() {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        adapter.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Worked example: with this.position 2, a new position 3 and 10 pages, a forward swipe is
        // tracked for the article at index 2. With a new position of 9, the next batch is
        // requested from offset 10.
        final int articleId = adapter.getNewsIdAt(position);
        getGATrackingInterface().trackScreen(this, getScreenName(articleId), null);

        adapter.onPageSelected(position);

        // Counts as a swipe only when the page really changed and the new index is within the
        // adapter's count.
        if (this.position != position && adapter.getCount() > position) {
            boolean forward = position > this.position;
            int id = adapter.getNewsIdAt(this.position);

            getGATrackingInterface().trackArticleSwiped(id, forward);
            if (++swipeCount == 4) {
                RateUsDialogs.pendingReason = RateUsDialogs.RateUsReason.ARTICLE_FEW_SWIPES;
            }

        }
        this.position = position;

        // Near the end of the loaded list, request the next page of news
        final int adapterCount = adapter.getCount();
        if (position >= adapterCount - 1 && widgetCategory != null) {
            // adapterCount is the offset of the next batch. Results come back to onResponse or
            // onErrorResponse.
            Request<NewsPOJO.List> newsListRequest = new NewsWidgetRequest(widgetCategory.getName(), adapterCount, this, this);
            // The tag lets onPause cancel every pending request started here.
            newsListRequest.setTag("article_activity");
            ImageCacheManager.getInstance(this).addRequest(newsListRequest);
        }
    }

    @Override
    public AlertDialog prepareGPSNotReadyDialog() {
        return null;
    }

    @Override
    public AlertDialog prepareEnableGPSDialog() {
        return null;
    }

    @Override
    public void onPause() {
        // Cancels pending next-page requests so no response arrives while paused.
        ImageCacheManager.getInstance(this).cancelRequest("article_activity");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldUpdateConfigBeforeContent()) {
            // The refreshed config arrives in onConfigResponse, which decides whether to build the
            // pager or finish.
            forceUpdateConfig("article_activity");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones readArguments checks on recreation.
        outState.putInt("articleId", articleId);
        outState.putInt("categoryId", categoryId);
        outState.putInt("position", position);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Holds the negation of isReadOnly, in the same sense as settingFlag. When it changes, or
        // the font size preference changes, the old adapter is released and the pager is rebuilt.
        boolean readOnly = !TrafficCheckScheduler.isReadOnly(this);
        if (readOnly != settingFlag || "pref_font_size".equals(key)) {
            if (adapter != null) {
                adapter.release();
            }
            setupPager();
        }
        settingFlag = readOnly;
    }

    @Override
    public void onSpeechNotificationClick(int articleId) {
        ContentResolver contentResolver = getContentResolver();

        // A negative result means the article is not in this category's list, so the parent
        // handles the click.
        int newPosition = NewsDAO.getPositionForNewsId(contentResolver, articleId, categoryId);
        if (newPosition >= 0) {
            viewPager.setCurrentItem(newPosition, true);
        } else {
            super.onSpeechNotificationClick(articleId);
        }
    }

    @Override
    public int getStatusBarColor() {
        return Color.BLACK;
    }

    @Override
    public void openFacebookPlayer(String url) {
        if (adapter != null) {
            adapter.setPagesVisible(true);
        }
        super.openFacebookPlayer(url);
    }

    @Override
    public void openYouTubePlayer(String url) {
        if (adapter != null) {
            adapter.setPagesVisible(true);
        }
        super.openYouTubePlayer(url);
    }

    @Override
    public void reportMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // The id is -1 when no adapter exists yet.
        int currentArticle = getCurrentArticleId();
        String screenName = getScreenName(currentArticle);

        getGATrackingInterface().trackMultiWindowModeChanged(screenName, isInMultiWindowMode, new Pair<>(
                "article id", String.valueOf(currentArticle))
        );
    }

    @Override
    public void reportPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        int currentArticle = getCurrentArticleId();
        String screenName = getScreenName(currentArticle);

        getGATrackingInterface().trackPictureInPictureModeChanged(screenName, isInPictureInPictureMode, new Pair<>(
                "article id", String.valueOf(currentArticle))
        );
    }

    @Override
    public void showArticleToSpeechLayout(TtsArticle article, boolean animate, boolean playingImmediately) {
        super.showArticleToSpeechLayout(article, animate, playingImmediately);
        if (adapter != null) {
            adapter.updatePagesTts(article, animate, playingImmediately);
        }
    }

    @Override
    public void trackOnHomePressed() {
        // Video playback is told to close before the home press is tracked.
        VideoActivity.sendKillBroadcast(this);

        int currentArticleId = getCurrentArticleId();
        String screen = getScreenName(currentArticleId);

        getGATrackingInterface().trackToolbarIconPressed(screen, true);
    }
}
