/*
 * When the app package is replaced or the device boots, refreshes home-screen widgets and then
 * downloads and stores the remote config off the main thread. onReceive calls goAsync to keep the
 * broadcast open and hands its PendingResult to Task, whose onPostExecute finishes it whatever the
 * outcome. Task waits up to five seconds for the config, saves it through storeData, and rebuilds
 * the bottom navigation only if saving succeeded. On API 25 and up it refreshes launcher shortcuts
 * whether or not the fetch worked.
 */
package pl.pelbetro.mobile.integration.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.android.volley.toolbox.RequestFuture;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import app.config.UrlRouter;
import app.imageloader.ImageCacheManager;
import app.api.ConfigRequest;
import app.util2.AppVersionChecker;
import app.util2.BottomNavManager;
import app.util2.ServiceUtils;
import app.util2.TrafficCheckScheduler;

import pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider;
import pl.pelbetro.mobile.model.db.DatabaseHelper;
import pl.pelbetro.mobile.model.db.dao.ReportTypeDAO;
import pl.pelbetro.mobile.model.db.dao.WebServiceDAO;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.ConfigPOJO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;

public class OnUpdateReceiver extends BroadcastReceiver {

    /**
     * Returns true when no exception was thrown and the context still exists, even if the config
     * was null or storing it failed.
     */
    public static class Task extends AsyncTask<Void, Integer, Boolean> {

        private final PendingResult pendingResult;
        /**
         * Holds the application context weakly and is read again after the blocking wait, because
         * it may have been cleared in the meantime.
         */
        private final WeakReference<Context> weakContext;

        private Task(PendingResult pendingResult, WeakReference<Context> weakContext) {
            this.pendingResult = pendingResult;
            this.weakContext = weakContext;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // The same future is both the success and the error listener, so get() either returns
            // the parsed config or throws with the request's error.
            final RequestFuture<ConfigPOJO> fSet = RequestFuture.newFuture();
            final ConfigRequest volleyRequest = new ConfigRequest(weakContext.get(),
                    -1, fSet, fSet);
            ImageCacheManager.getInstance(weakContext.get()).addRequest(volleyRequest);

            try {
                // Blocks this worker thread for up to 5 seconds; a timeout throws, lands in the
                // catch below and makes the task return false.
                ConfigPOJO configRes = fSet.get(5, TimeUnit.SECONDS);
                Context context = weakContext.get();
                if (context == null) {
                    return false;
                }
                if (configRes != null && storeData(context, configRes)) {
                    BottomNavManager.createInstance(context, configRes.getWebServicesList());
                }
                // Shortcuts are refreshed on both the success path and the failure path; both
                // refreshes only run on API 25 (N_MR1) and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    ServiceUtils.refreshShortcuts(context);
                }
            } catch (Exception e) {
                //config could not be fetched or saved
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    Context context = weakContext.get();
                    if (context != null) {
                        ServiceUtils.refreshShortcuts(context);
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Ends the broadcast that goAsync kept open; this runs for both true and false
            // results.
            pendingResult.finish();
        }
    }


    /**
     * Returns true only if both the widget categories and the web services were saved. The traffic
     * range, version info, cleanup, ads and report types are written before that check, whatever
     * its outcome.
     */
    private static boolean storeData(final Context mContext, ConfigPOJO configData) {
        TrafficCheckScheduler.saveTrafficRange(mContext, configData.getTrafficCheckerMinFreq(),
                configData.getTrafficCheckerMaxFreq());
        AppVersionChecker.INSTANCE.saveVersionInfo(configData.getAppVersionPOJO(), mContext);
        //clear obsolete data from DB
        DatabaseHelper.clearOldData(mContext);
        //save adsConfig
        if (configData.getAdsConfig() != null) {
            configData.getAdsConfig().savePrefs(mContext);
        }
        ContentResolver contentResolver = mContext.getContentResolver();
        ReportTypeDAO.saveList(contentResolver, configData.getReportTypeList());

        PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).edit()
                .putString("toolbar_decor_url", configData.getAdditionalLinks().getTopBarDecor())
                .putLong("toolbar_decor_expire", configData.getAdditionalLinks().getTopBarDecorExpire())
                .apply();

        WebServicePOJO.List webServicesList = configData.getWebServicesList();
        boolean addWidgetRes = WidgetCategoryDAO.saveList(contentResolver, configData.getWidgetList());
        // The && short-circuits, so if the widget categories fail to save, the web services are
        // never written.
        boolean addServicesRes = addWidgetRes && WebServiceDAO.saveList(contentResolver, webServicesList);

        // Only on full success are the router and small memory cache updated and the last-download
        // time recorded. After a failure, the earlier services and timestamp stay as they were.
        if (addWidgetRes && addServicesRes) {
            UrlRouter.setServices(webServicesList);
            ImageCacheManager.getInstance(mContext).getSmallMemoryCache().updateWebServices(mContext, webServicesList);
            SharedPreferences prefs = mContext.getSharedPreferences("configRequestLastDownloadPrefs",
                    Context.MODE_PRIVATE);
            prefs.edit().putLong("configRequestLastDownloadTimeInMs",
                    System.currentTimeMillis()).apply();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the package-replaced and boot-completed actions are handled; any other action or a
        // null intent is ignored.
        if (intent != null && (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))) {
            // goAsync is called inside onReceive so the broadcast stays open until Task finishes
            // it.
            final PendingResult pendingResult = goAsync();
            // The widget update starts here on the calling thread, before the config fetch begins.
            ReportAppWidgetProvider.updateWidgets(context
                    .getApplicationContext(), true);
            WeakReference<Context> weakContext = new WeakReference<>(context.getApplicationContext());
            new Task(pendingResult, weakContext).execute();
        }
    }


}
