/*
 * Reports how the device is connected now, read fresh from the active network's capabilities on
 * every access.
 */
package com.lormeren.smartads.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.lormeren.appengine.AppEngine

object ConnectionHelper {

    enum class ConnectionStatus(val logValue: String) {
        WIFI("wifi"), MOBILE("mobile"), OFFLINE("offline"), UNKNOWN("unknown")
    }

    /**
     * How the device is connected now.
     */
    val connectionStatus: ConnectionStatus
        get() {
            // A missing application context or connectivity service gives UNKNOWN.
            val manager = AppEngine.instance().applicationContext
                ?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return ConnectionStatus.UNKNOWN
            // No active network, or no capabilities for it, counts as OFFLINE.
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return ConnectionStatus.OFFLINE
            return when {
                // Wi-Fi is checked before cellular, so a network with both transports reports
                // WIFI; any other transport, such as ethernet, gives UNKNOWN.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionStatus.WIFI
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionStatus.MOBILE
                else -> ConnectionStatus.UNKNOWN
            }
        }
}
