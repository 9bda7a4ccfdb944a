package com.ea.easmarthome.ui.home

import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import androidx.annotation.RequiresApi

object ExternalSyntheticApiModelOutline0 {
    @RequiresApi(Build.VERSION_CODES.Q)
    @JvmStatic
    fun m(): WifiNetworkSpecifier.Builder {
        return WifiNetworkSpecifier.Builder()
    }
}
