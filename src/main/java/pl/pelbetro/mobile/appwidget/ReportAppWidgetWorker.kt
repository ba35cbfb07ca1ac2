/*
 * Refreshes the report widgets from the network as background work. doWork queues a
 * ReportBannerRequest through the ImageCacheManager request queue and blocks for up to three
 * seconds for its result. It then syncs the stored widget id list with the ids the provider
 * reports and saves the fetched list through ReportDAO. Finally it broadcasts UPDATE to
 * ReportAppWidgetProvider, with extras saying whether the update was forced and whether the data
 * failed. Widget ids persist in default shared preferences under "report_widgets" as sorted
 * decimal strings joined by "__".
 */
package pl.pelbetro.mobile.appwidget

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.android.volley.toolbox.RequestFuture
import app.api.ReportBannerRequest
import app.imageloader.ImageCacheManager
import app.analytics.tracking.EventTracker
import pl.pelbetro.mobile.model.db.dao.ReportDAO
import pl.pelbetro.mobile.model.pojo.ReportBannerPOJO
import app.util2.TextFormatter
import java.util.Collections
import java.util.concurrent.TimeUnit

class ReportAppWidgetWorker(
        val context: Context, workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

    override fun doWork(): Result {
        // The update counts as forced only when the request carried RUN_FORCED_UPDATE. The flag is
        // just passed on in the broadcast extra.
        val forcedUpdate = "pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.RUN_FORCED_UPDATE" == inputData.getString(ACTION_TYPE)

        val future = RequestFuture.newFuture<ReportBannerPOJO.List>()
        val request = ReportBannerRequest(future, future, 10, 0).apply {
            tag = "ReportAppWidgetService"
        }.also {
            ImageCacheManager.getInstance(applicationContext).addRequest(it)
        }

        var reportBannerList: ReportBannerPOJO.List?

        try {
            // A timeout or any other exception ends the work with success, without syncing ids or
            // broadcasting, so WorkManager does not retry it.
            reportBannerList = future.get(3, TimeUnit.SECONDS)
        } catch (exception: Exception) {
            return Result.success()
        }

        this.updateWidgets()

        with(Intent(context, ReportAppWidgetProvider::class.java)) {
            action = "pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.UPDATE"
            putExtra("FLAG_FORCED_UPDATE", forcedUpdate)

            // When saveList returns true, truncate is called with true. When the list is null or
            // saving fails, the list is set to null so the broadcast carries net_err_flag=true.
            if (reportBannerList != null && ReportDAO.saveList(context.contentResolver, reportBannerList)) {
                ReportDAO.truncate(context.contentResolver, true)
            } else {
                reportBannerList = null
            }

            if (reportBannerList == null) {
                putExtra("net_err_flag", true)
            }

            context.sendBroadcast(this)
            return Result.success()
        }
    }

    /**
     * Splits the stored string back into ids; for example, "3__7" gives ["3", "7"]. When
     * TextFormatter.hasText rejects the stored value, an empty list is returned.
     */
    fun getWidgetIds(): MutableList<String> {
        val saved: String? = PreferenceManager.getDefaultSharedPreferences(context).getString("report_widgets", "");
        val ret: MutableList<String>
        ret = if (TextFormatter.hasText(saved)) {
            (saved?.split(AppWidgetResolvingWorker.WIDGET_STRING_SEPARATOR))!!.toMutableList()
        } else {
            ArrayList()
        }
        return ret
    }

    fun saveWidgetIds(list: List<String>) {
        saveIds(context, list)
    }

    /**
     * Both lists are sorted with the same comparator and compared position by position, and any
     * difference replaces the saved list with the current one. The added event fires only when the
     * list did not shrink. For example, saved ["4"] and current ["4","7"] saves and tracks, while
     * current [] saves without tracking.
     */
    fun updateWidgets() {
        val saved = getWidgetIds()
        Collections.sort<String>(saved, createComparator());
        val actual: MutableList<String> = toSortedIdList(ReportAppWidgetProvider.getWidgetIds(context))
        var equals = saved.size === actual.size;
        if (equals) for (i in actual.indices) if (actual.get(i) != saved.get(i)) equals = false
        //Update saved
        if (!equals) {
            saveWidgetIds(actual)
            val appContext = context.applicationContext
            if (actual.size >= saved.size && appContext is EventTracker) {
                appContext.trackReportWidgetAdded();
            }
        }
    }

    companion object {

        fun createUpdateRequest(action: String): OneTimeWorkRequest {
            Log.i(ReportAppWidgetWorker.javaClass.simpleName, "buildReportWorkRequest action $action")
            val data = Data.Builder().putString(AppWidgetResolvingWorker.ACTION_TYPE, action).build()
            val oneTimeWorkRequest = OneTimeWorkRequest.Builder(ReportAppWidgetWorker::class.java)
                    .setInputData(data)

            return oneTimeWorkRequest.build()
        }

        /**
         * Plain string order, so "12" sorts before "9". updateWidgets depends on both lists using
         * this same order.
         */
        fun createComparator(): Comparator<String> {
            return Comparator { label1, label2 -> label1.compareTo(label2) }
        }

        fun toSortedIdList(ids: IntArray): MutableList<String> {
            val actual = java.util.ArrayList<String>()
            for (id in ids) {
                actual.add(id.toString())
            }
            Collections.sort<String>(actual, createComparator())
            return actual
        }

        // Stores the ids joined with the separator, without a leading one
        fun saveIds(ctx: Context?, list: List<String>) {
            val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            // For example, ["3","7"] first builds "__3__7", and removing the prefix stores "3__7".
            // An empty list stores "".
            var saved = ""
            for (i in list.indices) {
                saved += ReportAppWidgetWorker.SEPARATOR + list.get(i)
            }
            saved = saved.removePrefix(SEPARATOR)
            editor.putString("report_widgets", saved).apply()
        }

        fun saveIdsFromArray(ctx: Context, ids: IntArray) {
            saveIds(ctx, toSortedIdList(ids))
        }

        const val SEPARATOR = "__"

        /**
         * doWork reads with this key, while createUpdateRequest writes with
         * AppWidgetResolvingWorker.ACTION_TYPE, so both values must stay equal.
         */
        const val ACTION_TYPE = "ACTION"

    }
}
