package app.util2

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.fragment.app.Fragment
import app.core.common.net.receiver.CallbackReceiver
import java.net.HttpURLConnection
import java.net.URL

/**
 * Network state read from ConnectivityManager, a receiver that reports connectivity changes to a
 * listener, and a one-off check whether the internet itself is reachable.
 */
object ConnectivityHelper {

    @Suppress("DEPRECATION")
    fun activeNetwork(context: Context?): NetworkInfo? {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo
    }

    @Suppress("DEPRECATION")
    fun isOnline(context: Context?): Boolean = activeNetwork(context)?.isConnected == true

    @Suppress("DEPRECATION")
    fun isWifi(context: Context?): Boolean = isOnline(context) && activeNetwork(context)?.type == ConnectivityManager.TYPE_WIFI

    @Suppress("DEPRECATION")
    fun isCellular(context: Context?): Boolean = isOnline(context) && activeNetwork(context)?.type == ConnectivityManager.TYPE_MOBILE

    @Suppress("DEPRECATION")
    fun isEthernet(context: Context?): Boolean = isOnline(context) && activeNetwork(context)?.type == ConnectivityManager.TYPE_ETHERNET

    @Suppress("DEPRECATION")
    fun getNetworkTypeName(context: Context?): String = activeNetwork(context)?.typeName ?: "none"

    interface NetworkChangeListener {
        fun onConnected() {}

        fun onDisconnected() {}

        /**
         * Called by NetworkMonitor when the connection drops.
         */
        fun onConnectionLost() = onDisconnected()

        fun isConnected(): Boolean

        companion object {
            @JvmStatic
            fun isOnline(context: Context?): Boolean = ConnectivityHelper.isOnline(context)

            @JvmStatic
            fun isNetworkConnected(context: Context?): Boolean = ConnectivityHelper.isOnline(context)

            @JvmStatic
            fun isWifiConnected(context: Context?): Boolean = ConnectivityHelper.isWifi(context)
        }
    }

    /**
     * Listens for connectivity broadcasts on the application context and tells the listener when
     * the device goes online or offline; a broadcast that does not change the state is ignored.
     */
    class NetworkMonitor(listener: NetworkChangeListener?) : CallbackReceiver<NetworkChangeListener>() {
        private var appContext: Context? = null
        private var lastOnline: Boolean? = null

        init {
            setListener(listener)
        }

        fun setListener(listener: NetworkChangeListener?) {
            callback = listener
            register(listener)
        }

        /**
         * Takes the current state as known, so that the listener hears about the next change.
         */
        fun checkNetworkState() {
            register(callback)
            lastOnline = isOnline(appContext)
        }

        fun stop() {
            appContext?.let {
                it.unregisterReceiver(this)
                appContext = null
            }
        }

        private fun register(listener: NetworkChangeListener?) {
            if (appContext != null) return
            val context = (listener as? Context) ?: (listener as? Fragment)?.context ?: return
            appContext = context.applicationContext
            lastOnline = isOnline(appContext)
            @Suppress("DEPRECATION")
            appContext!!.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }

        override fun onReceive(context: Context, intent: Intent) {
            val online = isOnline(context)
            if (online == lastOnline) return
            lastOnline = online
            val listener = callback ?: return
            if (online) listener.onConnected() else listener.onConnectionLost()
        }
    }

    /**
     * Checks on a background thread whether a well-known address answers, to tell a dead
     * connection from a failing server; the result is delivered on that thread.
     */
    class InternetCheckTask(callback: Callback) {
        fun interface Callback {
            fun onChecked(internetOk: Boolean)
        }

        init {
            Thread {
                val ok = try {
                    val connection = URL("https://www.google.com/generate_204").openConnection() as HttpURLConnection
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    try {
                        connection.responseCode == HttpURLConnection.HTTP_NO_CONTENT
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    false
                }
                callback.onChecked(ok)
            }.start()
        }
    }
}
