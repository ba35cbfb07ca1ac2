/*
 * Decodes a JSON push message from the worker's input data with Gson and passes it with two flags
 * to launchPushActivity. That method refreshes the message through the push manager only when the
 * screen is active, the app was recently paused or startWhenInv is set, and it keeps the decoded
 * message if the refresh fails. It then builds the message's own intent and records the open with
 * the tracker, or falls back to the splash screen when startIfNull allows.
 */
package pl.pelbetro.mobile.integration.worker

import android.content.Context
import android.content.Intent

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.gson.Gson

import pl.pelbetro.mobile.PelbetroApplication
import pl.pelbetro.mobile.activity.SplashscreenActivity
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO

/**
 * Worker which resolves PushMessage object associated with notification, ensures
 * freshest data is fed into application and launched in expected category activity.
 *
 * @see PushMessagePOJO Object containing data associated with notification
 * @see Worker
 */
class PushMessageResolvingWorker(private val context: Context,
                                 params: WorkerParameters) : Worker(context, params) {
  override fun doWork(): Result {
    val input_data = inputData
    // Without the message key nothing is launched, yet the work still reports success.
    if ( input_data.getString(PushMessagePOJO::class.java.simpleName) != null ) {
      val gson = Gson()
      var push_message = gson.fromJson(input_data.getString(PushMessagePOJO::class.java.simpleName), PushMessagePOJO::class.java)
      // Absent keys give startIfNull true and startWhenInv false.
      val start_if_null = input_data.getBoolean("startIfNull", true)
      val start_when_inv = input_data.getBoolean("startWhenInv", false)
      launchPushActivity(push_message, start_if_null, start_when_inv)
    }
    return Result.success()
  }
  /**
   * When the application is active, was recently paused or startWhenInv is set,
   * fetch updated pushMessage information, then launch the associated activity.
   */
  private fun launchPushActivity(
    pushMessage: PushMessagePOJO,
    startIfNull: Boolean,
    startWhenInv: Boolean
  ) {
    var mutablePushMessage = pushMessage
    if (PelbetroApplication.isScreenActive() || PelbetroApplication.wasRecentlyPaused() || startWhenInv) {
      try{
        val configManager = (applicationContext as PelbetroApplication).getConfigManager()
        val pushManager = (applicationContext as PelbetroApplication).getNotificationChannelManager().pushManager
        val appId = pushManager.getStoredAppId()
        val newPushMessage = pushManager.fetchPushMessage(
            pushMessage.pushId,
            appId, configManager, 5
        )
        // A null fetch result leaves the decoded input message in use.
        if (newPushMessage != null) mutablePushMessage = newPushMessage
      } catch (e : Exception) {}
    }
    var intent: Intent? = null
    if (mutablePushMessage != null) {
      intent = mutablePushMessage.getIntentForType(context, true)
      (applicationContext as PelbetroApplication).getTracker().insertPushOpened(mutablePushMessage.pushId)
    }
    if (intent == null) {
      // With startIfNull false and no type-specific intent, no activity is started.
      if (!startIfNull) return
      intent = Intent(context, SplashscreenActivity::class.java)
      // The action is set from the current time, so each fallback intent gets its own action.
      intent!!.action = System.currentTimeMillis().toString()
      intent!!.putExtra(PushMessagePOJO::class.java.simpleName, mutablePushMessage)
      // NEW_TASK with CLEAR_TASK clears any existing task before the splash screen starts, which a
      // start from a worker context needs.
      intent!!.flags =
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
    }
    context.startActivity(intent)
  }
  companion object {
  }
}
