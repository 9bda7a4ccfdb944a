package com.ea.easmarthome.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ImageView
import com.ea.easmarthome.enums.MqttColor
import com.ea.easmarthome.managers.WiFiManager
import com.ea.easmarthome.models.DeviceList

/**
 * A device's own Wi-Fi is named with this prefix followed by its key.
 */
private const val ssidPrefix = "EASmart-"

fun String.isEASmartDevice() = startsWith(ssidPrefix) && length > ssidPrefix.length

fun String.deviceKeyFromSSID(): String? = if (isEASmartDevice()) removePrefix(ssidPrefix) else null

/**
 * True when the phone is on the Wi-Fi of the device with this key.
 */
fun String.checkIsTheSameEASmartDevice(context: Context) =
    WiFiManager.shared.wiFiSSID(context)?.deviceKeyFromSSID() == this

fun DeviceList.getWiFiName(): String? = if (deviceKey.isEmpty()) null else ssidPrefix + deviceKey

fun ImageView.setMqttColor(mqttColor: MqttColor) {
    imageTintList = if (mqttColor == MqttColor.None) null else ColorStateList.valueOf(mqttColor.color)
}
