package com.ea.easmarthome.models

data class CheckForUpdatesAllResponse(
    val baseResponse: BaseResponse,
    val deviceDetails: List<DeviceDetail>
)
