/*
 * Creates a WifiNetworkSpecifier builder. Callers must check for API 29 first, and @JvmStatic lets
 * Java call it without INSTANCE.
 */
package com.ea.easmarthome.ui.home

import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import androidx.annotation.RequiresApi

object WifiNetworkSpecifierCompat {
    @RequiresApi(Build.VERSION_CODES.Q)
    @JvmStatic
    fun newBuilder(): WifiNetworkSpecifier.Builder {
        return WifiNetworkSpecifier.Builder()
    }
}
