package app.util2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationChannelGroupCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import pl.pelbetro.mobile.model.pojo.NotificationChannelPOJO
import pl.pelbetro.mobile.model.pojo.NotificationGroupPOJO
import pl.pelbetro.mobile.model.pojo.NotificationsConfigPOJO

/**
 * Owns the application's notification channels: creates them from the configuration the server
 * sends (keeping a copy for later starts), holds the push registry and shows the push dialogs on
 * resumed activities.
 */
class NotificationChannelManager(private val context: Context) {
    val pushManager = FcmPushManager(context)
    private var dialogShowing = false

    /**
     * Creates the channels of every group and hands them to the registry; the configuration is
     * stored so that loadConfigBackup can restore the channels before the next config arrives.
     */
    fun applyNotificationsConfig(activity: Activity, config: NotificationsConfigPOJO) {
        val channels = ArrayList<NotificationChannelPOJO>()
        for (group in config.groups) {
            for (channel in group.channels) {
                createChannelFromPojo(channel, group)
                channels.add(channel)
            }
        }
        pushManager.setChannels(channels)
        pushManager.getSettingsPreferences().edit().putString(KEY_CONFIG_BACKUP, Gson().toJson(config)).apply()
    }

    fun loadConfigBackup(context: Context) {
        val json = pushManager.getSettingsPreferences().getString(KEY_CONFIG_BACKUP, null) ?: return
        val config = Gson().fromJson(json, NotificationsConfigPOJO::class.java) ?: return
        pushManager.setChannels(ArrayList(config.groups.flatMap { it.channels }))
    }

    /**
     * The channel id is the channel's name, as the push settings screen expects.
     */
    fun createChannelFromPojo(channel: NotificationChannelPOJO, group: NotificationGroupPOJO?): String {
        val manager = NotificationManagerCompat.from(context)
        val builder = NotificationChannelCompat.Builder(channel.name,
                if (channel.important) NotificationManagerCompat.IMPORTANCE_HIGH else NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(channel.title)
                .setDescription(channel.description)
        if (group != null) {
            manager.createNotificationChannelGroup(NotificationChannelGroupCompat.Builder(group.name).setName(group.title).build())
            builder.setGroup(group.name)
        }
        manager.createNotificationChannel(builder.build())
        return channel.name
    }

    fun createNotificationChannel(id: String, titleRes: Int, descRes: Int, importance: Int, showBadge: Boolean, vibrate: Boolean): String {
        NotificationManagerCompat.from(context).createNotificationChannel(NotificationChannelCompat.Builder(id, importance)
                .setName(context.getString(titleRes))
                .setDescription(context.getString(descRes))
                .setShowBadge(showBadge)
                .setVibrationEnabled(vibrate)
                .build())
        return id
    }

    /**
     * Called by every resumed activity: shows the one-time push dialog, or the reminder to turn
     * pushes back on when they are off, one dialog at a time.
     */
    fun attach(activity: Activity) {
        if (dialogShowing || activity.isFinishing) return
        val onDismiss = DialogInterface.OnDismissListener { dialogShowing = false }
        if (pushManager.shouldShowMessagesDialog()) {
            dialogShowing = true
            pushManager.showPushMessagesDialog(activity, onDismiss)
        } else if (pushManager.computeSettingsValue() == 0 && pushManager.shouldShowReenableDialog()) {
            dialogShowing = true
            pushManager.showReenableDialog(activity, onDismiss)
        }
    }

    companion object {
        private const val KEY_CONFIG_BACKUP = "notifications_config"

        /** Runtime permission to post notifications (API 33+); granted at install before. */
        fun hasPostPermission(context: Context): Boolean = Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

        /**
         * False when the app's notifications are off, or when the channel of that name exists and
         * is blocked in the system settings.
         */
        fun isNotificationEnabled(context: Context, name: String): Boolean {
            val manager = NotificationManagerCompat.from(context)
            if (!manager.areNotificationsEnabled()) return false
            val channel = manager.getNotificationChannelCompat(name)
            return channel == null || channel.importance != NotificationManagerCompat.IMPORTANCE_NONE
        }
    }
}
