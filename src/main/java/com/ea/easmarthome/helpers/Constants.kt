package com.ea.easmarthome.helpers

import android.content.Context
import com.ea.easmarthome.R
import com.ea.easmarthome.models.DeviceList

class Constants {

    /**
     * The MQTT topic that the app and the device share; empty for a device without a key.
     */
    fun getTopicFromDevice(device: DeviceList) =
        if (device.deviceKey.isEmpty()) "" else "easmart/${device.deviceKey}"

    fun getErrorMessage(context: Context, responseCode: String): String = context.getString(
        when (responseCode) {
            "UserNotFound" -> R.string.user_not_found
            else -> R.string.an_error_occurred
        }
    )

    companion object {
        val shared = Constants()
    }
}
