package com.ea.easmarthome.models

data class DeviceDetail(
    val deviceKey: String,
    val firmwareVersion: String?,
    val isUpdateAvailable: Boolean
)
