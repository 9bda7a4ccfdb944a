package com.ea.easmarthome.models

data class DeviceGetAllResponse(val baseResponse: BaseResponse, val deviceList: List<DeviceList>)
