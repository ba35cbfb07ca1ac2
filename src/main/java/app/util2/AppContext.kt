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
        (this as PelbetroApplication).adsManager
    } else {
        (applicationContext as PelbetroApplication).adsManager
    }

val Context.appHelper: FcmPushManager
    get() = if (this is Application) {
        (this as PelbetroApplication).adsManager.pushManager
    } else {
        (applicationContext as PelbetroApplication).adsManager.pushManager
    }
