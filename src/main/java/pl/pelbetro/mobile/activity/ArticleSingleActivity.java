/*
 * Shows one article, chosen by id, in the article container, and can lay a gallery ArticleState
 * fragment over it in a fullscreen container whose TransitionDrawable background fades in and out
 * with it. onCreate reads the id, the push message and the stored/offline flags from saved state
 * or intent extras. init then wires the layout, the action bar and a shared-preference listener.
 * The article fragment is created at once, or later in onConfigResponse when the configuration has
 * to load first. onSaveInstanceState writes the same keys that readArguments reads, so the fields
 * survive recreation, and fragment callbacks report views, mark articles read and receive speech,
 * inset and refresh events.
 */
package pl.pelbetro.mobile.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import app.adapter.GalleryAdapter;
import app.article.fragment.ArticleFragment;
import app.article.fragment.ArticleState;
import app.imageloader.ImageCacheManager;
import app.analytics.tracking.EventTracker;
import app.util2.ConnectivityHelper;
import app.util2.ScreenInsets;
import app.util2.TrafficCheckScheduler;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.model.QueryPostMethod;
import pl.pelbetro.mobile.model.TtsArticle;
import pl.pelbetro.mobile.model.db.dao.NewsReadDAO;
import pl.pelbetro.mobile.model.pojo.ConfigPOJO;
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePhotoPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleVideoPOJO;

public class ArticleSingleActivity extends ExternalServicesActivity
        implements GalleryAdapter.GalleryHost, ArticleFragment.ArticleHostCallback,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Id of the article this screen shows; canDisplayArticle accepts only an article with this id,
     * and it is saved under "articleId".
     */
    public int articleId;
    /**
     * defaultFontSize caches the negation of TrafficCheckScheduler.isReadOnly so preference
     * changes can detect when that value flips; storedArticle picks the offline fragment factory,
     * and together with offlineStored it selects the offline title.
     */
    public boolean defaultFontSize = true, storedArticle = false, offlineStored = false;
    /**
     * Optional push that opened the screen; null when there is none, and it overrides the title
     * when its id is non-negative and its show flag is false.
     */
    public PushMessagePOJO pushMessage = null;
    /**
     * Stays null until showArticleFragment runs, which may wait for the configuration response, so
     * every method below that forwards to it checks for null first.
     */
    public ArticleFragment articleFragment = null;
    /**
     * Holds the gallery ArticleState; its background must be a TransitionDrawable, because several
     * methods cast it without checking.
     */
    public View fullscreenContainer;

    public int getArticleId() {
        return articleId;
    }

    /**
     * Runs from init, so it runs again on every new intent; seeding the cached flag here makes the
     * first preference change compare against the value at registration time.
     */
    public final void registerPreferenceListener() {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        defaultFontSize = !TrafficCheckScheduler.isReadOnly(this);
    }

    /**
     * The first step runs only when an old fragment exists and is attached; showArticleFragment
     * then always builds a new instance for the current articleId.
     */
    public final void refreshArticleFragment() {
        if (articleFragment != null && articleFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .remove(articleFragment).commitAllowingStateLoss();
        }
        showArticleFragment();
    }

    /**
     * Stored articles use the offline factory and are told whether the device is offline right
     * now; otherwise the fragment gets the push message, which may be null. The instance is
     * retained across configuration changes, placed into the article container, and replaces the
     * field reference on every call.
     */
    public final void showArticleFragment() {
        if (storedArticle) {
            articleFragment = ArticleFragment.newInstanceOffline(articleId,
                    !ConnectivityHelper.INSTANCE.isOnline(this));
        } else {
            articleFragment = ArticleFragment.newInstanceWithPush(articleId, pushMessage);
        }
        articleFragment.setRetainInstance(true);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.article_single_article_container, articleFragment)
                .commitAllowingStateLoss();
    }

    /**
     * The title depends on pushMessage, so it is resolved again after the push message changes.
     */
    public void setPushMessage(PushMessagePOJO message) {
        pushMessage = message;
        resolveActionBarTitle();
    }

    /**
     * Saved state wins: when it is present the intent extras are ignored. In both branches the
     * flags default to their current field values, so a missing key leaves them unchanged. From
     * saved state pushMessage is always assigned, and becomes null if it was never stored. From
     * extras it is replaced only when the key exists, so a new intent without a push keeps the old
     * one. Only the extras path handles "resolve_task_root", passing whether this activity is the
     * task root.
     */
    public final void readArguments(Intent source, Bundle savedState) {
        Bundle args = source.getExtras();
        if (savedState != null) {
            articleId = savedState.getInt("articleId");
            pushMessage = savedState.getParcelable(PushMessagePOJO.class.getSimpleName());
            storedArticle = savedState.getBoolean("storedArticle", storedArticle);
            offlineStored = savedState.getBoolean("offline_stored", offlineStored);
        } else if (args != null) {
            articleId = args.getInt("articleId");
            if (args.containsKey(PushMessagePOJO.class.getSimpleName())) {
                pushMessage = args.getParcelable(PushMessagePOJO.class.getSimpleName());
            }
            storedArticle = args.getBoolean("storedArticle", storedArticle);
            offlineStored = args.getBoolean("offline_stored", offlineStored);
            if (args.getBoolean("resolve_task_root", false)) {
                PelbetroActivity.setStartedIndirectly(isTaskRoot());
            }
        }
    }

    @Override
    public void onArticleLoaded(ArticleState state, boolean isReady) {
        // Closing the state and reversing the 200 ms background fade undoes what onGalleryLoaded
        // started; onBackPressed also comes here to dismiss the overlay.
        state.close(isReady);
        ((TransitionDrawable)fullscreenContainer.getBackground())
                .reverseTransition(200);
    }

    @Override
    public boolean canDisplayArticle(ArticlePOJO article, int columnCount) {
        // Only the article this screen was opened for is accepted; a null article or any other id
        // returns false with no tracking and no read marking.
        if (article != null && article.getId() == articleId) {
            // A non-positive column count takes the view-reporting path (share title, view count
            // and a NEWS_VIEW query); a positive count is reported as a search with that count.
            if (columnCount <= 0) {
                String title = PelbetroApplication.getScreenTitle(ArticleSingleActivity.this)
                        + ": " + article.getShareUrl();
                getGATrackingInterface().recordScreenOpened(this, title, String.valueOf(article.getId()));
                getGATrackingInterface().trackArticleShown(article.getShareUrl(), article.getId());

                ((PelbetroApplication) getApplication()).getConfigManager()
                        .queueQuery(QueryPostMethod.Method.NEWS_VIEW,
                                new androidx.core.util.Pair<>("id_news",
                                                String.valueOf(article.getId())),
                                new androidx.core.util.Pair<>("first_view",
                                                String.valueOf(!NewsReadDAO.Companion.getNewsById(
                                                getContentResolver(),
                                                article.getId()))));
            } else {
                getGATrackingInterface().trackArticleReadingTime(article.getShareUrl(),
                        article.getId(), columnCount);
            }

            // first_view above is computed before this insert, so it reflects the earlier state.
            // On the first display getNewsById gives false, first_view is sent as "true" and a row
            // is inserted. On a later display it gives true and first_view is "false". The insert
            // is skipped when a row already exists.
            if (!NewsReadDAO.Companion.getNewsById(getContentResolver(),
                    article.getId())) {
                NewsReadDAO.Companion.insertNewsRead(article.getId(), getContentResolver());
            }
            return true;

        }

        return false;
    }

    @Override
    public String getActionBarTitle() {
        // A push with a non-negative id and show set to false overrides every other title; a
        // negative id falls through to the stored/offline check.
        if (pushMessage != null && pushMessage.getPushId() >= 0 && !pushMessage.getShow()) {
            return getString(R.string.title_activity_fcm_show_false);
        }
        // The offline title needs a stored article opened offline (intent or saved state) or with
        // no network now; the flag itself keeps how the screen was opened.
        return storedArticle && (offlineStored || !ConnectivityHelper.INSTANCE.isOnline(this))
                ? getString(R.string.title_activity_single_article_offline)
                : getString(R.string.title_activity_single_article);
    }

    @Override
    public String getScreenName(Object data) {
        // data must be a non-null Integer, or the cast or unboxing fails. For example, id 42 gives
        // the class's simple name followed by " article id: 42".
        int articleId = (int) data;
        String activityName = ArticleSingleActivity.this.getClass().getSimpleName();
        return activityName + " article id: " + articleId;
    }

    @Override
    public void onGalleryLoaded(int contentId, int position, SparseArray<ArticlePhotoPOJO> photoSet,
                                SparseArray<ArticlePhotoPOJO> thumbnailSet, SparseArray<ArticleVideoPOJO> videoSet) {
        // The overlay fragment is retained and receives article_id and position in its arguments,
        // with the photo, thumbnail and video sets passed to it directly.
        ArticleState state = new ArticleState();
        state.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putInt("article_id", contentId);
        args.putInt("position", position);
        state.setArguments(args);
        state.setGalleryData(photoSet, thumbnailSet,
                videoSet);
        // The overlay goes into the fullscreen container by its id, and the background fade starts
        // with it; onArticleLoaded reverses the fade.
        FragmentTransaction transaction = getSupportFragmentManager()
                        .beginTransaction();
        transaction.setCustomAnimations(R.anim.swipe_top_in, R.anim.swipe_top_out);
        transaction
                .replace(fullscreenContainer.getId(), state).commit();
        ((TransitionDrawable)fullscreenContainer.getBackground()).startTransition(200);
    }

    @Override
    public void hideArticleToSpeechLayout(boolean triggeredByGesture) {
        super.hideArticleToSpeechLayout(triggeredByGesture);
        if (articleFragment != null) {
            articleFragment.hideSpeechBar(triggeredByGesture);
        }
    }

    /**
     * Runs from both onCreate and onNewIntent, so every new intent looks up the layout again and
     * may show a new article fragment.
     */
    public final void init() {
        initLayoutVariables();
        initActionBar();
        registerPreferenceListener();
    }

    @Override
    public void initLayoutVariables() {
        super.initLayoutVariables();

        fullscreenContainer = findViewById(R.id.activity_pelbetro_fullscreen_container);
        // When an ArticleState already sits in the fullscreen container, the background jumps
        // straight to its end state with a zero-length transition so that it matches the visible
        // overlay.
        if (getSupportFragmentManager().findFragmentById(fullscreenContainer.getId()) instanceof ArticleState) {
            ((TransitionDrawable)fullscreenContainer.getBackground()).startTransition(0);
        }
        // When the configuration must load first, no fragment is made here; onResume forces the
        // update and onConfigResponse shows the fragment when it arrives.
        if (shouldUpdateConfigBeforeContent()) {
            // Load configuration first, then show article fragment
            return;
        }
        if (!isFinishing()) {
            showArticleFragment();
        }
    }

    @Override
    public boolean matchFullscreenConditions() {
        return ScreenInsets.isPortrait(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code marks the current fragment for refresh; other codes go only to
        // the base class.
        if (requestCode == REQ_START_STANDALONE_PLAYER && articleFragment != null) {
            articleFragment.setNeedRefresh(true);
        }
    }

    @Override
    public void onArticleToSpeechEnabled(int articleId) {
        super.onArticleToSpeechEnabled(articleId);
        if (articleFragment != null) {
            articleFragment.onSpeechAutoStart(articleId);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fullscreenFragment = getSupportFragmentManager()
                .findFragmentById(R.id.activity_pelbetro_fullscreen_container);
        // While a gallery overlay is attached, back closes it as if loading had finished and
        // tracks a back-press dismissal instead of leaving the activity.
        if (fullscreenFragment instanceof ArticleState &&
                fullscreenFragment.isAdded()) {
            ArticleState state = (ArticleState) fullscreenFragment;
            onArticleLoaded(state, true);
            getGATrackingInterface().trackGalleryListClosed(state.getArticleId(),
                    EventTracker.DismissMethod.BACK_PRESSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigResponse(ConfigPOJO config) {
        // Creates the fragment only when none exists yet, so a later configuration response does
        // not replace an article that is already showing.
        if (!isFinishing() && articleFragment == null) {
            showArticleFragment();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (articleFragment != null) {
            articleFragment.setNeedRefresh(true);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_article);

        // Arguments must be read before init, because initLayoutVariables may build the fragment
        // at once from articleId, storedArticle and pushMessage.
        readArguments(getIntent(), savedInstanceState);
        init();
        getGATrackingInterface().trackScreen(this, getScreenName(articleId), null);
    }

    @Override
    public void onDestroy() {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onInsetChanged(int left, int top, int right, int bottom) {
        // The bottom inset goes to the article fragment and, while it is attached, to the gallery
        // overlay too.
        super.onInsetChanged(left, top, right, bottom);
        if (articleFragment != null) {
            articleFragment.applyInsetBottom(bottom);
        }
        Fragment fullscreenFragment = getSupportFragmentManager()
                .findFragmentById(R.id.activity_pelbetro_fullscreen_container);
        if (fullscreenFragment instanceof ArticleState &&
                fullscreenFragment.isAdded()) {
            ArticleState state = (ArticleState) fullscreenFragment;
            state.applyInsetBottom(bottom);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the arguments just read; saved state is passed as
        // null so the new extras always take effect.
        setIntent(intent);
        readArguments(intent, null);
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes this screen only when it is not the task root; as task root the item
                // is left to the base class.
                if (!isTaskRoot()) {
                    trackOnHomePressed();
                    finish();
                } else {
                    return super.onOptionsItemSelected(item);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        // The tag is the same one onResume passes to forceUpdateConfig.
        ImageCacheManager.getInstance(this).cancelRequest("article_single_activity");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldUpdateConfigBeforeContent()) {
            forceUpdateConfig("article_single_activity");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the saved-state branch of readArguments; a null push message is stored
        // as null.
        outState.putInt("articleId", articleId);
        outState.putBoolean("storedArticle", storedArticle);
        outState.putBoolean("offline_stored", offlineStored);
        outState.putParcelable(PushMessagePOJO.class.getSimpleName(), pushMessage);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Despite its name, readOnly holds the negation of isReadOnly, the same value the field
        // caches. The fragment is rebuilt when that value differs from the cache or when the font
        // size key changed. For example, with the cache true and the new value false, any key
        // triggers a rebuild, and the cache then becomes false.
        boolean readOnly = !TrafficCheckScheduler.isReadOnly(this);
        if (readOnly != defaultFontSize ||
                "pref_font_size".equals(key)) {
            refreshArticleFragment();
        }
        defaultFontSize = readOnly;
    }

    @Override
    public void onSpeechNotificationClick(int articleId) {
        // A notification for the article already in the fragment is ignored here; any other id, or
        // a missing fragment, goes to the base class.
        if (articleFragment == null || articleFragment.getArticleId() != articleId) {
            super.onSpeechNotificationClick(articleId);
        }
    }

    @Override
    public void openFacebookPlayer(String fbVideoId) {
        // The fragment is flagged to refresh before the base class opens the player; the other
        // player opener below does the same.
        if (articleFragment != null) {
            articleFragment.setNeedRefresh(true);
        }
        super.openFacebookPlayer(fbVideoId);
    }

    @Override
    public void openYouTubePlayer(String ytVideoUrl) {
        if (articleFragment != null) {
            articleFragment.setNeedRefresh(true);
        }
        super.openYouTubePlayer(ytVideoUrl);
    }

    @Override
    public void reportMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Multi-window and picture-in-picture changes are reported with the screen name and the
        // article id as a key/value pair.
        int articleId = getArticleId();
        String screenName = getScreenName(articleId);
        getGATrackingInterface().trackMultiWindowModeChanged(screenName,
                isInMultiWindowMode,
                new androidx.core.util.Pair<>(
                        "article id", String.valueOf(articleId))
        );
    }

    @Override
    public void reportPictureInPictureModeChanged(boolean isInPipMode) {
        int articleId = getArticleId();
        String screenName = getScreenName(articleId);
        getGATrackingInterface().trackPictureInPictureModeChanged(screenName, isInPipMode,
                new androidx.core.util.Pair<>("article id", String.valueOf(articleId)));
    }

    @Override
    public void showArticleToSpeechLayout(TtsArticle article, boolean show, boolean auto) {
        super.showArticleToSpeechLayout(article, show, auto);
        if (articleFragment != null) {
            articleFragment.updateSpeechBar(article, show, auto);
        }
    }

    @Override
    public void trackOnHomePressed() {
        // VideoActivity is sent its kill broadcast before the home navigation is tracked.
        VideoActivity.sendKillBroadcast(this);

        getGATrackingInterface().trackToolbarIconPressed(getScreenName(getArticleId()), true);
    }

    /**
     * Automatic activity tracking is off; onCreate reports the screen explicitly.
     */
    @Override
    public boolean autoActivityTracking() {
        return false;
    }

    @Override
    public boolean getActionBarTransparent() {
        return true;
    }

    @Override
    public int getStatusBarColor() {
        return Color.BLACK;
    }

    /**
     * Location callbacks do nothing here, and both GPS dialog factories return null.
     */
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
}
