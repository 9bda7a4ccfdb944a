package com.ea.easmarthome.api

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.ea.easmarthome.R
import com.ea.easmarthome.ui.base.BaseActivity
import com.ea.easmarthome.ui.custom.alert.EAAlert

class NetworkManager(private val activity: Activity) {

    private val connectivityManager = activity.getSystemService(ConnectivityManager::class.java)

    /**
     * True when the phone has a connected network. Otherwise, with showAlert, the user is told.
     */
    fun isConnected(showAlert: Boolean = false): Boolean {
        val isConnected = connectivityManager.activeNetworkInfo?.isConnected == true
        if (!isConnected && showAlert) activity.showErrorAlert(R.string.no_internet_connection)
        return isConnected
    }

    fun isConnectedToInternet() = connectivityManager
        .getNetworkCapabilities(connectivityManager.activeNetwork)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}

/**
 * Hides the loading view and shows an error alert with this message and no buttons.
 */
internal fun Activity.showErrorAlert(messageId: Int) {
    (this as? BaseActivity)?.apply {
        hideLoadingView()
        alert.positiveButtonHidden = true
        alert.negativeButtonHidden = true
        alert.messageType = EAAlert.MessageType.Error
        alert.setMessage(messageId)
        show(alert)
    }
}
