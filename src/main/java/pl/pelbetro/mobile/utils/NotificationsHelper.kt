package pl.pelbetro.mobile.utils

import android.content.Context
import app.util2.NotificationChannelManager
import app.util2.notifications

fun getNotificationsHelper(context: Context): NotificationChannelManager = context.notifications

/**
 * Creates (or updates) a channel without badge and vibration; returns its id.
 */
fun NotificationChannelManager.createChannel(id: String, titleRes: Int, descRes: Int, importance: Int): String =
    createNotificationChannel(id, titleRes, descRes, importance, false, false)
