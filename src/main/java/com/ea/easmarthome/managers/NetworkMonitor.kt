/*
 * Reports connectivity changes through onNetworkChange. startMonitoring registers a system
 * callback that passes true when a network becomes available and false when one is lost.
 * stopMonitoring unregisters that callback.
 */
package com.ea.easmarthome.managers

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build

class NetworkMonitor(context: Context) {
    private var connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    var onNetworkChange: ((Boolean) -> Unit)? = null

    fun startMonitoring() {

        val builder = NetworkRequest.Builder()

        // Only availability and loss are handled; capability changes do not reach onNetworkChange.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                onNetworkChange?.invoke(true)
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                onNetworkChange?.invoke(false)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // From API 24 only the system default network is tracked; older versions use an
            // unfiltered request instead.
            connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
        else
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback!!)
    }

    fun stopMonitoring() {
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback!!)
            // Clearing the field makes another stopMonitoring call do nothing.
            networkCallback = null
        }
    }
}
