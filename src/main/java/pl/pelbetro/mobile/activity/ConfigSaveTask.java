/*
 * Persists a freshly downloaded configuration off the main thread, then moves the splash screen's
 * startup chain forward on the main thread. doInBackground writes the config's parts to the
 * database and to preferences, and stores widget categories, the chosen news and slider categories
 * and the web services on the activity through its static accessors. It returns true only when
 * both the widget category list and the web service list were saved. onPostExecute marks the
 * config as handled, then either starts icon and decor prefetching and the news load, or hands a
 * null error to the activity's failure listener, which opens the connection dialog.
 */
package pl.pelbetro.mobile.activity;

import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import app.cache.ServiceIconCache;
import app.config.UrlRouter;
import app.imageloader.ImageCacheManager;
import app.util2.AppContextKt;
import app.util2.BottomNavManager;

import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.model.db.DatabaseHelper;
import pl.pelbetro.mobile.model.db.dao.ReportTypeDAO;
import pl.pelbetro.mobile.model.db.dao.WebServiceDAO;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleDAO;
import pl.pelbetro.mobile.model.pojo.ConfigPOJO;
import pl.pelbetro.mobile.model.pojo.UploadConfigPOJO;
import pl.pelbetro.mobile.model.upload.UploadConfigModel;

public class ConfigSaveTask
extends AsyncTask<Void, Void, Boolean> {
    /**
     * Keys in the default shared preferences; doInBackground writes all four and onPostExecute
     * reads the toolbar decor URL back.
     */
    private static final String PREF_TOOLBAR_DECOR_URL = "toolbar_decor_url";
    private static final String PREF_ADS_RULES_URL = "rules_url";
    private static final String PREF_ADS_TERMS_URL = "terms_url";
    private static final String PREF_TOOLBAR_DECOR_EXPIRE = "toolbar_decor_expire";
    public final SplashscreenActivity activity;
    public final ConfigPOJO pojo;

    public ConfigSaveTask(SplashscreenActivity activity, ConfigPOJO pojo) {
        this.activity = activity;
        this.pojo = pojo;
    }

    @Override
    public Boolean doInBackground(Void ... voids) {
        DatabaseHelper.clearOldData(this.activity);
        if (this.pojo.getAdsConfig() != null) {
            this.pojo.getAdsConfig().savePrefs(this.activity);
        }
        // Runs only when a push is pending and the server sent an answer for it. The
        // production-test flag is read before the answer replaces the stored message, then copied
        // onto the new object, so the flag of the incoming push survives the swap.
        if (SplashscreenActivity.getPushMessage(this.activity) != null && this.pojo.getPushAns() != null) {
            boolean isProd = SplashscreenActivity.getPushMessage(this.activity).getProductionTest();
            SplashscreenActivity.setPushMessage(this.activity, this.pojo.getPushAns());
            SplashscreenActivity.getPushMessage(this.activity).setProductionTest(isProd);
            AppContextKt.getPushManager(this.activity.getApplicationContext()).cachePushMessage(SplashscreenActivity.getPushMessage(this.activity));
        }
        if (this.pojo.getArticle() != null) {
            ArticleDAO.save(this.activity.getContentResolver(), this.pojo.getArticle());
        }
        // The categories must be on the activity before the two select calls, which read them
        // back; each select keeps the first category of its type and never replaces one chosen
        // earlier.
        SplashscreenActivity.setWidgetCategories(this.activity, this.pojo.getWidgetList());
        SplashscreenActivity.selectNewsCategory(this.activity, SplashscreenActivity.getWidgetCategories(this.activity));
        SplashscreenActivity.selectSliderCategory(this.activity, SplashscreenActivity.getWidgetCategories(this.activity));
        SplashscreenActivity.setWebServices(this.activity, this.pojo.getWebServicesList());
        ReportTypeDAO.saveList(this.activity.getContentResolver(), this.pojo.getReportTypeList());
        if (this.pojo.getAdditionalLinks() != null) {
            // commit writes synchronously on this background thread, so the toolbar decor URL is
            // already stored when onPostExecute reads it on the main thread.
            PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext()).edit().putString(PREF_TOOLBAR_DECOR_URL, this.pojo.getAdditionalLinks().getTopBarDecor()).putString(PREF_ADS_RULES_URL, this.pojo.getAdditionalLinks().getRules()).putString(PREF_ADS_TERMS_URL, this.pojo.getAdditionalLinks().getTerms()).putLong(PREF_TOOLBAR_DECOR_EXPIRE, this.pojo.getAdditionalLinks().getTopBarDecorExpire()).commit();
        }
        if (this.pojo.getUploadConfig() != null) {
            UploadConfigPOJO uploadConfigPOJO = this.pojo.getUploadConfig();
            UploadConfigModel.Companion.saveToDefaults(uploadConfigPOJO, this.activity.getApplicationContext());
        }
        if (this.pojo.getNotificationsConfig() != null) {
            ((PelbetroApplication)this.activity.getApplication()).getNotificationChannelManager().applyNotificationsConfig(this.activity, this.pojo.getNotificationsConfig());
        }
        // The && short-circuits: if widget categories fail to save, web services are not saved
        // either and the task reports false. Only on success do the router and the bottom
        // navigation get the service list.
        if (WidgetCategoryDAO.saveList(this.activity.getContentResolver(), this.pojo.getWidgetList()) && WebServiceDAO.saveList(this.activity.getContentResolver(), this.pojo.getWebServicesList())) {
            UrlRouter.setServices(SplashscreenActivity.getWebServices(this.activity));
            BottomNavManager.createInstance(this.activity, SplashscreenActivity.getWebServices(this.activity));
            return true;
        }
        return false;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Set even on failure. pushResolved is cleared by restoreState for a pending push, and it
        // is set back here so that launchWhenReady is not held back by it once the config step has
        // ended.
        SplashscreenActivity.setConfigSaved(this.activity, true);
        if (SplashscreenActivity.getPushMessage(this.activity) != null) {
            SplashscreenActivity.setPushResolved(this.activity, true);
        }
        // A null result counts as failure.
        if (result != null && result.booleanValue()) {
            SplashscreenActivity.setAppConfigLoaded(this.activity, true);
            ServiceIconCache iconCache = ImageCacheManager.getInstance(this.activity).getSmallMemoryCache();
            iconCache.prefetchIcons(this.activity, SplashscreenActivity.getWebServices(this.activity));
            // Records when the config was last downloaded successfully, in milliseconds since the
            // epoch.
            this.activity.getSharedPreferences("configRequestLastDownloadPrefs", 0).edit().putLong("configRequestLastDownloadTimeInMs", System.currentTimeMillis()).apply();
            String toolbarDecorUrl = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext()).getString(PREF_TOOLBAR_DECOR_URL, null);
            if (toolbarDecorUrl != null) {
                // The decor image is requested only when a URL was stored; its listener has empty
                // callbacks.
                ImageCacheManager.getInstance(this.activity).getMemoryLoader().get(toolbarDecorUrl, new ToolbarDecorCallback(this));
            }
            // Next link of the chain: news request, NewsSaveTask, slider request, SliderSaveTask,
            // then launchWhenReady.
            SplashscreenActivity.startNewsLoad(this.activity);
        } else {
            // A null VolleyError is passed; onConfigFailure ignores it and calls
            // checkConnection(false).
            SplashscreenActivity.getFailureListener(this.activity).onErrorResponse(null);
        }
    }
}
