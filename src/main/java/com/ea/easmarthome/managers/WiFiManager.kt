package com.ea.easmarthome.managers

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager

class WiFiManager {

    /**
     * The name of the Wi-Fi the phone is on, or null when there is none or it can't be read
     * (without location access Android hides it).
     */
    fun wiFiSSID(context: Context): String? {
        val ssid = context.applicationContext.getSystemService(WifiManager::class.java)
            .connectionInfo?.ssid?.removeSurrounding("\"")
        return if (ssid.isNullOrEmpty() || ssid == "<unknown ssid>") null else ssid
    }

    fun isWifiConnectedToInternet(context: Context): Boolean {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivityManager
            .getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun isLocationEnabled(context: Context) =
        context.getSystemService(LocationManager::class.java).isLocationEnabled

    companion object {
        val shared = WiFiManager()
    }
}
