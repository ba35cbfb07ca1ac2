package app.core.common.net.receiver

import android.content.BroadcastReceiver
import java.lang.ref.WeakReference

/**
 * A receiver that hands what it receives on to a callback; the callback is held weakly, so a
 * registered receiver does not keep a screen alive, and null detaches it.
 */
abstract class CallbackReceiver<T : Any> : BroadcastReceiver() {
    private var callbackRef = WeakReference<T>(null)

    var callback: T?
        get() = callbackRef.get()
        set(value) {
            callbackRef = WeakReference(value)
        }
}
