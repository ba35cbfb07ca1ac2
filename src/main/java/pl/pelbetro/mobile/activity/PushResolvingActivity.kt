/*
 * Forwards a push message to background work without showing any screen. The activity reads a
 * PushMessagePOJO parcelable from its launch intent and serializes it to JSON with Gson. It passes
 * that string to a one-time PushMessageResolvingWorker through WorkManager input data and then
 * finishes. When the extra is absent, nothing is enqueued, but the activity still finishes.
 */
package pl.pelbetro.mobile.activity

import android.app.Activity
import android.os.Bundle
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import pl.pelbetro.mobile.integration.worker.PushMessageResolvingWorker
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO

class PushResolvingActivity : Activity() {    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The `!!` throws if the activity is launched with no extras at all, so finish is never
        // reached in that case.
        val extras = intent.extras!!
        val pushMessagePOJO: PushMessagePOJO? = extras.getParcelable(PushMessagePOJO::class.java.simpleName)

        if (pushMessagePOJO != null) {
            with(WorkManager.getInstance(applicationContext)) {
                val json = Gson().toJson(intent.getParcelableExtra<PushMessagePOJO>(PushMessagePOJO::class.java.simpleName))

                // The input key is the same class simple name used to read the parcelable, so the
                // worker looks the JSON up under that name.
                val oneTimeWorkRequest = OneTimeWorkRequest.Builder(PushMessageResolvingWorker::class.java)
                        .setInputData(Data.Builder().putString(PushMessagePOJO::class.java.simpleName, json).build())
                        .build()

                enqueue(oneTimeWorkRequest)
            }
        }

        finish()
    }
}
