package pl.pelbetro.mobile.integration.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.TrafficStats
import android.os.Build
import android.os.Vibrator
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.util2.FcmPushManager
import app.util2.NotificationChannelManager
import app.util2.TextFormatter

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import pl.pelbetro.mobile.R
import pl.pelbetro.mobile.PelbetroApplication
import pl.pelbetro.mobile.activity.PushMessageShareActivity
import pl.pelbetro.mobile.activity.PushResolvingActivity
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Service used to receive and display push messages.
 *
 * @see FcmPushManager
 * @see PushMessagePOJO
 * @see PushResolvingActivity
 * @see PushMessageShareActivity
 */
class PushMessagingService : FirebaseMessagingService() {
  /**
   * Function to download bitmaps from url.
   *
   * @param url string with url to bitmap
   * @return downloaded bitmap or null
   */
  private fun loadBitmap(url: String?): Bitmap? {
    // Returns null on any IOException or undecodable stream, and the notification then falls back
    // to the big text style.
    var bitmap: Bitmap? = null
    var conn: HttpURLConnection? = null
    try {
      // Tags this thread's sockets so traffic accounting (and StrictMode untagged-socket checks)
      // attribute the download.
      TrafficStats.setThreadStatsTag(3000)
      conn = URL(url).openConnection() as HttpURLConnection
      conn.doInput = true
      // Both timeouts are 3 s, so a slow image delays the notification by at most about 6 s.
      conn.connectTimeout = 3000
      conn.readTimeout = 3000
      conn.connect()
      bitmap = conn.inputStream.use { input -> BitmapFactory.decodeStream(input) }
    } catch (e: IOException) {
    } finally {
      conn?.disconnect()
    }
    return bitmap
  }
  private val channelManager: NotificationChannelManager
    get() = (application as PelbetroApplication).getNotificationChannelManager()
  /**
   * Handle received FCM message, passing it to notification system
   * when all requirements are met.
   *
   * @param message Remote message passed from Google backend.
   */
  override fun onMessageReceived(message: RemoteMessage) {
    Log.d(
        "PushMessageService",
        "From: " + message.from
    )
    Log.d(
        "PushMessageService",
        "Message data payload: " + message.data
    )
    // Notification-only messages with no data payload are ignored.
    if (message.data.isEmpty()) return
    val pushMessage = parsePushMessage(message)
    // The message is parsed before the user setting is checked, so a malformed id_push throws even
    // when pushes are disabled.
    if (!pushManager.isPushSettingEnabled("settings_gcm_enabled")) return
    if (pushMessage == null) return
    var messageTitle: String? = null
    if (message.data.containsKey("title"))
      messageTitle = message.data["title"] as? String
    var shareUrl: String? = null
    if (message.data.containsKey("share_url"))
      shareUrl = message.data["share_url"] as? String
    var image_url: String? = null
    if (message.data.containsKey("image_url"))
      image_url = message.data["image_url"] as? String
    var image: Bitmap? = null
    if (image_url != null)
      image = loadBitmap(image_url)
    showNotification(pushMessage, messageTitle, image, shareUrl)
  }
  /**
   * Called with a new registration token; passes it on when it has text.
   *
   * @param token Device registration identifier.
   */
  override fun onNewToken(token: String) {
    super.onNewToken(token)
    // Empty or blank tokens are not stored, so an existing registration is never replaced by one.
    if (TextFormatter.hasText(token))
      pushManager.updateRegistration(token)
  }
  /**
   * Generate PendingIntent resolving used pushMessage with its target activity.
   *
   * @param pushMessage Parsed message received from cloud.
   * @return intent to run associated activity
   */
  private fun createContentIntent(pushMessage: PushMessagePOJO): PendingIntent {
    val notificationIntent = Intent(this, PushResolvingActivity::class.java)
    // A unique action keeps each PendingIntent distinct; with an equal intent, FLAG_UPDATE_CURRENT
    // would overwrite the extras of an earlier notification.
    notificationIntent.action = System.currentTimeMillis().toString()
    notificationIntent.putExtra(PushMessagePOJO::class.java.simpleName, pushMessage)
    return PendingIntent.getActivity(
        this, 0, notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    )
  }
  private val pushManager get() = (application as PelbetroApplication).getNotificationChannelManager().pushManager
  /**
   * Display notification using information from FCM message.
   *
   * @param message Parsed push message
   * @param messageTitle Notification message title
   * @param image Optional image downloaded for the notification
   * @param shareUrl Optional share_url to attach notification sharing
   */
  private fun showNotification(
    message: PushMessagePOJO,
    messageTitle: String?,
    image: Bitmap?,
    shareUrl: String?
  ) {
    val color = ContextCompat.getColor(this, R.color.tsi_blue)
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Channels are loaded from the config backup only when the registry is empty, so a message can
    // still find its category channel.
    if (pushManager.getChannels().isEmpty()) channelManager.loadConfigBackup(this)
    var target: String? = null
    for (channel in pushManager.getChannels()) {
      if (channel.value == message.category) {
        // From API 26 a notification must name a registered channel, so one is created from the
        // matching entry; earlier versions use the channel name only as an id.
        if (Build.VERSION.SDK_INT >= 26) {
          target =
            channelManager.createChannelFromPojo(
                    channel,
                    null
                  )
        } else {
          target = channel.name
        }
      }
    }
    // A message whose category matches no known channel is dropped without any notification.
    if (target == null) return
    val builder = NotificationCompat.Builder(this, target)
        .setSmallIcon(R.drawable.ic_logo_white_24dp)
        .setTicker(message.message)
    val contentTitle = messageTitle ?: getString(R.string.app_name)
    builder.setContentTitle(contentTitle)
        .setContentText(message.message)
        .setPriority(if (message.priority && if (Build.VERSION.SDK_INT >= 29) true else false) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
        .setCategory("recommendation")
    builder.setColor(color)
        .setLights(color, 500, 500)
    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setAutoCancel(true)
        .setContentIntent(createContentIntent(message))
        .setOnlyAlertOnce(true)
    if (image == null) {
      val styleBig = NotificationCompat.BigTextStyle().bigText(message.message)
      builder.setStyle(styleBig)
    } else {
      builder.setLargeIcon(image)
      val styleBig = NotificationCompat.BigPictureStyle().bigPicture(image)
      builder.setStyle(styleBig)
    }
    val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
    if (v.hasVibrator()) {
      builder.setVibrate(longArrayOf(0, 500, 500, 500))
    }
    val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    if (sound != null) {
      builder.setSound(sound)
    }
    // Fall back to a random notification identifier.
    val identifier = if (message.pushId > 0) message.pushId else 34098 + (4567 * Math.random()).toInt()
    if (shareUrl != null) {
      builder.addAction(NotificationCompat.Action.Builder(R.drawable.ic_share_24dp, getString(R.string.share), PushMessageShareActivity.createShareIntent(this, shareUrl, identifier)).build())
    }
    manager.notify(identifier, builder.build())
  }
  /**
   * Parse remote message searching for associated pushMessage information.
   *
   * @param message Basic information from notification
   * @return push message parsed from notification or null
   */
  private fun parsePushMessage(message: RemoteMessage): PushMessagePOJO? {
    var result: PushMessagePOJO? = null
    val dataPayload = message.data
    if (dataPayload.containsKey("id_push")) {
      // toInt throws NumberFormatException on a non-numeric id_push or category, and the exception
      // is not caught here.
      val id_push = (dataPayload["id_push"])!!
      result = PushMessagePOJO(id_push.toInt())
      if (dataPayload.containsKey("message")) result.message = dataPayload["message"]
      if (dataPayload.containsKey("category")) result.category = dataPayload["category"]!!.toInt()
      if (dataPayload.containsKey("production_test")) result.productionTest = dataPayload["production_test"]!!.toBoolean()
    }
    return result
  }

  companion object {
  }
}
