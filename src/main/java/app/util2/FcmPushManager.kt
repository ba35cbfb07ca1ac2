/*
 * Registers this device's Firebase Cloud Messaging token with a backend, keeps per-channel push
 * switches in SharedPreferences and shows the two push-related prompts. Control runs from
 * registerIfAvailable through fetchToken to updateRegistration. updateRegistration compares the
 * token and an integer summary of the settings with stored state, and sends a PushRegistryRequest
 * only when they differ. A successful reply reaches saveRegistration, which stores the version,
 * the Android id and the app id. The "settings_current" flag and "settings_current_value" record
 * whether the backend has seen the present settings. The token, the channel list, the in-flight
 * request and the pendingPushes cache are kept as instance state.
 */
package app.util2

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import app.imageloader.ImageCacheManager
import app.net.request.push.PushItemRequest
import app.net.request.push.PushRegistryRequest
import androidx.core.util.Pair
import androidx.preference.PreferenceManager
import com.android.volley.toolbox.RequestFuture
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import pl.pelbetro.mobile.R
import pl.pelbetro.mobile.PelbetroApplication
import pl.pelbetro.mobile.activity.settings.PushSettingsActivity
import pl.pelbetro.mobile.model.QueryPostMethod
import pl.pelbetro.mobile.model.pojo.NotificationChannelPOJO
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO

/**
 * Without a prior setChannels call the channel list is empty, so every channel loop is skipped and
 * computeSettingsValue can only return 0 or 1.
 */
class FcmPushManager(val context: Context) {
    /**
     * Null means the id has not been loaded yet, and hasRegId then fills it from storage; an empty
     * string means it was loaded but none is stored.
     */
    var token: String? = null
    private var channels: ArrayList<NotificationChannelPOJO> = arrayListOf()
    private val messaging: FirebaseMessaging

    init {
        messaging = FirebaseMessaging.getInstance()
    }

    fun registerIfAvailable() {
        val status = getPlayServicesStatus()
        if (status != 0) {
            return
        }
        fetchToken()
    }

    /**
     * Non-null while a registration is queued; fetchToken and updateRegistration both return early
     * then, and the two callbacks clear it.
     */
    private var registrationRequest: PushRegistryRequest? = null

    fun fetchToken() {
        if (registrationRequest != null) {
            return
        }
        // Only the success listener is attached, so the token reaches updateRegistration only when
        // Firebase delivers one.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { s -> updateRegistration(s) }
    }

    fun updateRegistration(regId: String) {
        // All four checks must pass to skip sending. For example, the same token, the flag true,
        // every channel key stored, and computed value 5 equal to stored value 5.
        if (hasRegId() && regId == token && isSettingsCurrent() && computeSettingsValue() == getCurrentSettingsValue())
            return

        // The token is recorded before the in-flight check, so a newer id is kept in memory even
        // when no request is sent for it.
        token = regId


        if (registrationRequest != null) {
            return
        }
        registrationRequest = PushRegistryRequest(token, getAppVersion(), computeSettingsValue(),
            {
                // On a false result the stored state is marked stale, so a later call registers
                // again.
                if (it) {
                    saveRegistration(regId)
                } else {
                    getSettingsPreferences().edit().putBoolean("settings_current", false).apply()
                }
                registrationRequest = null
            }, {
                getSettingsPreferences().edit().putBoolean("settings_current", false).apply()
                registrationRequest = null
            })
        registrationRequest?.let {
            it.setTag("FCM_PUSH")
            // The "FCM_PUSH" tag lets Volley cancel every registration request by tag.
            ImageCacheManager.getInstance(context).addRequest(registrationRequest)
        }
        // The flag is written as true as soon as the request is queued; the false-result and error
        // callbacks reset it to false.
        val editor = getSettingsPreferences().edit()
        editor.putBoolean("settings_current", true)
        editor.putInt("settings_current_value", computeSettingsValue())
        editor.apply()
    }

    fun setReenableTimestamp() {
        val editor = getSettingsPreferences().edit()
        editor.putLong("showDialogAboutReenable", System.currentTimeMillis())
        editor.apply()
    }

    fun setChannels(channels: ArrayList<NotificationChannelPOJO>) {
        this.channels = channels
    }

    /**
     * A non-null topic is also subscribed or unsubscribed at Firebase. Clearing "settings_current"
     * makes the next updateRegistration send the settings again.
     */
    fun setPushSetting(pushSettingName: String, enabled: Boolean, topic: String? = null) {
        val prefs = getSettingsPreferences()
        if (topic != null) {
            if (enabled) messaging.subscribeToTopic(topic)
            else messaging.unsubscribeFromTopic(topic)
        }
        // computeSettingsValue is evaluated here before apply runs, so it reads the preferences as
        // they were before this edit.
        prefs.edit().putBoolean(pushSettingName, enabled)
            .putBoolean("settings_current", false)
            .putInt("settings_current_value", computeSettingsValue())
            .apply()
    }

    fun suppressMessagesDialog() {
        val editor = getSettingsPreferences().edit()
        editor.putBoolean("showDialogAboutPushMessages", false)
        editor.apply()
    }

    /**
     * The timestamp is written when the dialog is shown and again on either button. That keeps
     * shouldShowReenableDialog false for the following ninety days.
     */
    fun showReenableDialog(activity: Activity, dismissingListener: DialogInterface.OnDismissListener): AlertDialog.Builder {
        val context = WeakReference(activity)
        val reenableDialog = AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog)
        reenableDialog.setTitle(R.string.pref_fcm_push_messages).setMessage(R.string.show_dialog_about_push_messages_news_reminder).setCancelable(false)
            .setNegativeButton(R.string.show_dialog_about_push_messages_no) { dialog, which ->
                if (context.get() != null) {
                    setReenableTimestamp()
                }
            }.setPositiveButton(R.string.show_dialog_about_push_messages_yes) { dialog, which ->
                val activity = context.get()
                if (activity != null && !activity.isFinishing) {
                    val intent: Intent
                    val postPermitted = NotificationChannelManager.hasPostPermission(this.context)
                    // With post permission and a zero status (success) from Play Services, the
                    // master switch is turned on and the application registers. Without
                    // permission, the system notification settings for this package open.
                    // Otherwise PushSettingsActivity opens.
                    if (postPermitted && getPlayServicesStatus() == 0) {
                        setPushSetting("settings_gcm_enabled", true)

                        (activity.application as PelbetroApplication).registerPushIfAvailable()
                    } else if(!postPermitted){
                        intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        intent.putExtra("android.provider.extra.APP_PACKAGE", activity.packageName)
                        activity.startActivity(intent)
                    }else {
                        intent = Intent(activity, PushSettingsActivity::class.java)
                        activity.startActivity(intent)
                    }
                    setReenableTimestamp()
                }
            }.setOnDismissListener(dismissingListener)
        reenableDialog.show()
        setReenableTimestamp()
        return reenableDialog
    }

    /**
     * "showDialogAboutPushMessages" is set to false as soon as the dialog shows, so
     * shouldShowMessagesDialog returns false from then on whatever button is pressed.
     */
    fun showPushMessagesDialog(activity: Activity, dismissingListener: DialogInterface.OnDismissListener): AlertDialog.Builder {
        val settingsContext = WeakReference(activity)
        val helpDialog = AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog)
        helpDialog.setTitle(R.string.pref_fcm_push_messages).setMessage(R.string.show_dialog_about_push_messages).setCancelable(false)
            .setNegativeButton(R.string.show_dialog_about_push_messages_continue) { dialog, _ ->
                if (settingsContext.get() != null) {
                    suppressMessagesDialog()
                }
            }.setPositiveButton(R.string.title_activity_settings) { _, _ ->
                val postBtnActivity = settingsContext.get()
                if (postBtnActivity != null) {
                    suppressMessagesDialog()
                    val intent = Intent(postBtnActivity, PushSettingsActivity::class.java)
                    postBtnActivity.startActivity(intent)
                }
            }.setOnDismissListener(dismissingListener)
        helpDialog.show()
        suppressMessagesDialog()
        return helpDialog
    }

    /**
     * Each setPushSetting call in the loop writes "settings_current" as false. This editor's apply
     * runs after them, so its true value is the last write and wins.
     */
    fun saveRegistration(appId: String) {
        val editor = getSettingsPreferences().edit()
        editor.putInt("app_version", getAppVersion())
        editor.putString("android_id", getAndroidId())
        for (channel in channels) {
            setPushSetting(channel.name, isPushSettingEnabled(channel.name), channel.topic)
        }
        editor.putBoolean("settings_current", true)
        editor.apply()

        // The app id goes to the separate "regid" file, which getStoredAppId reads.
        val setIterator = getRegIdPreferences().edit()
        setIterator.putString("app_id", appId)
        setIterator.apply()
    }

    fun isPlayServicesError(): Boolean {
        val status = getPlayServicesStatus()
        // Only these four status codes count as errors here; any other non-zero status returns
        // false, so the dialogs can still appear.
        return (status == 1 || status == 3 || status == 9 || status == 16)
    }

    fun isSettingsCurrent(): Boolean {
        val prefs = getSettingsPreferences()
        // A channel with no stored key makes the settings count as stale, so adding a channel
        // forces a new registration.
        for (channel in channels) {
            if (!prefs.contains(channel.name))
                return false
        }
        return prefs.getBoolean("settings_current", false)
    }

    fun getAppVersion(): Int {
        return 4278
    }

    fun getAndroidId(): String {
        var androidId = Settings.Secure.getString(context.contentResolver,
            Settings.Secure.ANDROID_ID)
        if (androidId == null || androidId.isEmpty()) {
            // The fallback is stored by saveRegistration and compared in getStoredAppId, so a
            // device without an id still matches itself.
            androidId = "random"
        }
        return androidId
    }

    fun getPlayServicesStatus(): Int {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /**
     * Keyed by push id; it holds only messages whose show flag is set.
     */
    private val pendingPushes = HashMap<Int, PushMessagePOJO>()

    /**
     * Returns a cached message without a request. Otherwise it blocks the calling thread on the
     * Volley future for up to waitSecs seconds, and future.get throws on timeout or on a request
     * error. A PUSH_VIEW query is queued only when both syncAction and the token are non-null.
     */
    fun fetchPushMessage(pushId: Int, appId: String, syncAction: TrafficCheckScheduler?, waitSecs: Int): PushMessagePOJO {
        if (pendingPushes.containsKey(pushId)) {
            val cachedMessage = pendingPushes[pushId]
            if (cachedMessage != null) {
                return cachedMessage
            }
        }
        val future = RequestFuture.newFuture<PushMessagePOJO>()
        val pushItemRequest = PushItemRequest(pushId, appId, future, future)
        pushItemRequest.setTag("FCM$pushId")
        ImageCacheManager.getInstance(context).addRequest(pushItemRequest)
        val pushMessage: PushMessagePOJO = future.get(waitSecs.toLong(), TimeUnit.SECONDS)
        if (syncAction != null) {
            val currentToken = token
            if (currentToken != null)
                syncAction.queueQuery(QueryPostMethod.Method.PUSH_VIEW, Pair("app_id", currentToken), Pair("id_push", pushId.toString()))
        }
        if (pushMessage.show) {
            pushMessage.redirected = true
            pendingPushes[pushId] = pushMessage
        }
        return pushMessage
    }

    /**
     * For example, "id_push"="12", "category"="3" and "message"="Hi" give PushMessagePOJO(12,
     * "Hi"). "0", a missing key or "abc" gives null, the last through the caught
     * NumberFormatException. The category is checked but not passed on.
     */
    fun parsePushMessage(extras: Bundle): PushMessagePOJO? {
        try {
            val pushId = extras.getString("id_push")?.toInt()
            val category = extras.getString("category")?.toInt()
            val message = extras.getString("message")
            if (pushId != null && category != null && pushId > 0 && category > 0 && !message.isNullOrEmpty()) {
                return PushMessagePOJO(pushId, message)
            }
        } catch (e: Exception) {
        }
        return null
    }

    public fun getChannels(): ArrayList<NotificationChannelPOJO> {
        return channels
    }

    fun getSettingsPreferences(): SharedPreferences {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.applicationContext.getSharedPreferences("GCMHelper", 0)
    }

    public fun getStoredAppId(): String {
        val settingsPreferences = getSettingsPreferences()
        val regIdPreferences = getRegIdPreferences()
        // An app id still held in the settings file is moved to the "regid" file and removed from
        // the settings file.
        if (settingsPreferences.contains("app_id")) {
            val appId = settingsPreferences.getString("app_id", null)
            if (appId != null) regIdPreferences.edit().putString("app_id", appId).apply()
            val editor = settingsPreferences.edit()
            editor.remove("app_id")
            editor.apply()
        }
        val regId = regIdPreferences.getString("app_id", "")
        if (regId.isNullOrEmpty()) return ""
        val androidId = settingsPreferences.getString("android_id", "")
        // A stored id saved under a different Android id is treated as absent.
        if (!androidId.equals(getAndroidId()))
            return ""
        return regId
    }

    // short version of the stored app id
    public fun getShortAppId(): String? {
        var appId = getStoredAppId()
        if (appId.isEmpty())
            return null
        // A 40-character id yields characters 20 to 35, so 16 characters. A 20-character id yields
        // its first 16. Ids of 16 characters or fewer are returned unchanged.
        if (appId.length > 36) {
            appId = appId.substring(20, 36.coerceAtMost(appId.length + 20));
        } else if (appId.length > 16) {
            appId = appId.substring(0, 16.coerceAtMost(appId.length));
        }
        return appId
    }

    fun isPushSettingEnabled(pushSettingName: String): Boolean {
        val channel = channels.find { it.name == pushSettingName }

        // When nothing is stored, the channel's own default applies, and true applies when no
        // channel matches. The result needs both the in-app switch and the system channel to be
        // on.
        val inApp = getSettingsPreferences().getBoolean(pushSettingName, channel?.`default` ?: true) // default = true

        val system = NotificationChannelManager.isNotificationEnabled(context, pushSettingName)
        return inApp && system
    }

    /**
     * For example, with channels of value 2 and 4 where only the first is enabled, the result is 1
     * + 2 = 3. With no post permission or the master switch off, it is 0.
     */
    fun computeSettingsValue(): Int {
        if(!NotificationChannelManager.hasPostPermission(context) || !isPushSettingEnabled("settings_gcm_enabled")){
            return 0
        }

        var value = 1 // base value while notifications are enabled
        for (channel in channels) {
            if (isPushSettingEnabled(channel.name))
                value += channel.value
        }
        return value
    }

    /**
     * Holds the value written when the last registration was queued or a setting changed;
     * updateRegistration compares it with computeSettingsValue.
     */
    fun getCurrentSettingsValue() = getSettingsPreferences().getInt("settings_current_value", 0)

    fun getRegIdPreferences(): SharedPreferences {
        return context.applicationContext.getSharedPreferences("regid", 0)
    }


    fun shouldShowMessagesDialog(): Boolean {
        if (isPlayServicesError())
            return false
        val prefs = getSettingsPreferences()
        return prefs.getBoolean("showDialogAboutPushMessages", true)
    }

    fun shouldShowReenableDialog(): Boolean {
        if (isPlayServicesError())
            return false
        val timeCurrent = System.currentTimeMillis()
        val prefs = getSettingsPreferences()
        // The prompt stays hidden until the "opened" count in the default preferences reaches 5.
        if (PreferenceManager.getDefaultSharedPreferences(context).getInt("opened", 0) < 5) return false
        val timeLast = prefs.getLong("showDialogAboutReenable", 0)
        //show every 90 days
        val NINETY_DAYS = 1000 * 60 * 60 * 24 * 90L
        // A missing timestamp reads as 0, so a first check after five openings returns true.
        return timeCurrent - timeLast > NINETY_DAYS
    }


    fun hasRegId(): Boolean {
        if (token == null) {
            // A stored empty id sets the token to "", which is blank but not null, so later calls
            // return false without reading storage again.
            token = getStoredAppId()
        }
        return !token.isNullOrBlank()
    }

    fun cachePushMessage(pushMessage: PushMessagePOJO) {
        // Follows the same rule as fetchPushMessage: only messages with show set are marked
        // redirected and cached.
        if (pushMessage.show) {
            pushMessage.redirected = true
            pendingPushes[pushMessage.pushId] = pushMessage
        }
    }

    companion object {

    }
}
