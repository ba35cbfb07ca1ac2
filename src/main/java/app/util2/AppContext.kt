package app.util2

import android.app.Application
import android.content.Context
import pl.pelbetro.mobile.PelbetroApplication

/**
 * Both properties assume the application object is a PelbetroApplication; any other Application
 * fails the cast.
 */
val Context.notifications: NotificationChannelManager
    get() = if (this is Application) {
        (this as PelbetroApplication).notificationChannelManager
    } else {
        (applicationContext as PelbetroApplication).notificationChannelManager
    }

val Context.pushManager: FcmPushManager
    get() = if (this is Application) {
        (this as PelbetroApplication).notificationChannelManager.pushManager
    } else {
        (applicationContext as PelbetroApplication).notificationChannelManager.pushManager
    }
