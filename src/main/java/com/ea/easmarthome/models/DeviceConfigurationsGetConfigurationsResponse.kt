package com.ea.easmarthome.models

data class DeviceConfigurationsGetConfigurationsResponse(
    val baseResponse: BaseResponse,
    val configurations: Configurations
) {
    data class Configurations(val wifiPassword: String?)
}
