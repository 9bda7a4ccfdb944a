package com.ea.easmarthome.managers

import android.app.Activity
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.ea.easmarthome.ui.home.WifiNetworkSpecifierCompat

class HotspotManager {

    /**
     * Asks Android to join the Wi-Fi with this name and password and binds the app to it.
     * didConnect tells, on the main thread, whether it came up.
     */
    fun connectToWifi(
        activity: Activity,
        ssid: String,
        password: String,
        didConnect: (Boolean) -> Unit
    ) {
        val specifier = WifiNetworkSpecifierCompat.newBuilder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()
        val connectivityManager = activity.getSystemService(ConnectivityManager::class.java)
        connectivityManager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                connectivityManager.bindProcessToNetwork(network)
                activity.runOnUiThread { didConnect(true) }
            }

            override fun onUnavailable() {
                activity.runOnUiThread { didConnect(false) }
            }
        })
    }

    companion object {
        private val instance = HotspotManager()

        fun getInstance() = instance
    }
}
