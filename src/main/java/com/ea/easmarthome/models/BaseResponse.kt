package com.ea.easmarthome.models

/**
 * The outcome that every API call reports. responseCode names the reason of a failure.
 */
data class BaseResponse(val success: Boolean, val responseCode: String)
