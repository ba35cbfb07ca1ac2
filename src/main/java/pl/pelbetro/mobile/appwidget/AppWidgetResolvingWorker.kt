/*
 * Turns a widget interaction into app navigation or a widget refresh, run as background work.
 * createResolveRequest in the companion packs an action string and an optional forced URL into
 * WorkManager input data. doWork reads them back under the same keys and branches on the action:
 * it opens one report or the report list through SplashscreenActivity, opens AlertActivity through
 * showAlert, broadcasts a forced update to ReportAppWidgetProvider, or re-saves the widget ids
 * after a deletion. Each branch reports its event through the optional tracker. Every path,
 * including an unknown or null action, returns success.
 */
package pl.pelbetro.mobile.appwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import pl.pelbetro.mobile.PelbetroApplication
import pl.pelbetro.mobile.activity.AlertActivity
import pl.pelbetro.mobile.activity.SplashscreenActivity
import app.config.UrlRouter
import app.analytics.tracking.EventTracker
import pl.pelbetro.mobile.model.pojo.WebServicePOJO

class AppWidgetResolvingWorker(
        val context: Context, workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

    override fun doWork(): Result {
        val action = inputData.getString(ACTION_TYPE)
        val extraForcedUrl = inputData.getString(EXTRA_FORCED_URL)

        Log.d("AppWidgetResolvingWorke", "doWork action:$action extraForcedUrl:$extraForcedUrl")

        val intent: Intent
        // Tracking calls are skipped when the application object is not PelbetroApplication.
        val tracker: EventTracker? = if (context.applicationContext is PelbetroApplication) context.applicationContext as PelbetroApplication else null

        // An OPEN_SINGLE_REPORT request with no forced URL does nothing and still succeeds. The
        // literal "open_alert_workaround" is not treated as a URL; it opens the alert screen and
        // is tracked as a list-item pick.
        if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.OPEN_SINGLE_REPORT" == action) {
            if (extraForcedUrl != null) {
                if ("open_alert_workaround" == extraForcedUrl) {
                    showAlert(tracker, true)
                } else {
                    intent = Intent(context, SplashscreenActivity::class.java)
                    // A current-time action string gives each launch intent its own action value,
                    // distinct from intents built earlier.
                    intent.action = System.currentTimeMillis().toString()
                    intent.putExtra("REQ_FORCED_URL", extraForcedUrl)
                    // NEW_TASK is required because a worker's context is not an activity. Together
                    // with CLEAR_TASK, it clears any existing task so the splash screen starts at
                    // the root.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    tracker?.trackReportWidgetItemPicked(extraForcedUrl)
                    context.startActivity(intent)
                }
            }
        } else if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.REFRESH_REPORT" == action) {
            // This branch does not refresh the widgets here. It hands the work to the provider
            // with RUN_FORCED_UPDATE, the same action string ReportAppWidgetWorker checks to mark
            // an update as forced.
            intent = Intent(context, ReportAppWidgetProvider::class.java)
            intent.action = "pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.RUN_FORCED_UPDATE"
            tracker?.trackReportWidgetAction(EventTracker.ListAction.REFRESH_LIST)
            context.sendBroadcast(intent)
        } else if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.OPEN_ALERT" == action) {
            showAlert(tracker, false)
        } else if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.OPEN_APP" == action) {
            // When no service of type "report" is found, the splash screen still starts, only
            // without a forced URL.
            val service: WebServicePOJO? = UrlRouter.getServiceByType(context, "report")
            intent = Intent(context, SplashscreenActivity::class.java)
            intent.action = System.currentTimeMillis().toString()
            if (service != null) {
                intent.putExtra("REQ_FORCED_URL", service.getPrimaryBaseUrl())
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            tracker?.trackReportWidgetAction(EventTracker.ListAction.OPEN_REPORT_LIST)
            context.startActivity(intent)
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED == action) {
            // Overwrites the stored "report_widgets" value with the ids the provider returns at
            // this moment, sorted as strings.
            ReportAppWidgetWorker.saveIdsFromArray(context, ReportAppWidgetProvider.getWidgetIds(context))
            tracker?.trackReportWidgetRemoved()
        }
        return Result.success()
    }

    /**
     * Opens AlertActivity as the root of a new task. fromListItem only chooses which event is
     * tracked: a tap on a list item or a tap on the icon.
     */
    fun showAlert(tracker: EventTracker?, fromListItem: Boolean) {
        val intent = Intent(context, AlertActivity::class.java)
        intent.action = System.currentTimeMillis().toString()
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        tracker?.trackReportWidgetAction(if (fromListItem) EventTracker.ListAction.OPEN_ALERT_USING_LIST_ITEM else EventTracker.ListAction.OPEN_ALERT_USING_ICON)
        context.startActivity(intent)
    }

    companion object {

        /**
         * Builds the request that doWork consumes. A null URL leaves its key out, so doWork reads
         * null there and the OPEN_SINGLE_REPORT branch then does nothing.
         */
        fun createResolveRequest(action: String, extraForcedUrl: String?): OneTimeWorkRequest {
            Log.i(AppWidgetResolvingWorker.javaClass.simpleName, "buildResolvingWorkRequest action $action")
            val data = Data.Builder().putString(ACTION_TYPE, action)
            if (extraForcedUrl != null) {
                data.putString(EXTRA_FORCED_URL, extraForcedUrl)
            }
            val oneTimeWorkRequest = OneTimeWorkRequest.Builder(AppWidgetResolvingWorker::class.java)
                    .setInputData(data.build())
            return oneTimeWorkRequest.build()
        }

        const val EXTRA_FORCED_URL = "EXTRA_FORCED_URL"
        /**
         * ReportAppWidgetWorker.createUpdateRequest also writes its action under this key.
         */
        const val ACTION_TYPE = "ACTION"

        /**
         * getWidgetIds splits the stored ids on this value, while saveIds joins them with
         * ReportAppWidgetWorker.SEPARATOR. The two constants must stay equal.
         */
        const val WIDGET_STRING_SEPARATOR = "__"
    }
}
