/*
 * Runs as a CoroutineWorker, so WorkManager calls the suspend doWork off the main thread. It
 * writes one info line under the "DummyWorker" tag and never returns failure or retry.
 */
package pl.pelbetro.mobile.appwidget

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Worker that only logs the call and reports success.
 */
class AppWidgetDelayedWidgetWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        Log.i("DummyWorker","doWork")
        return ListenableWorker.Result.success()
    }

    companion object
}
