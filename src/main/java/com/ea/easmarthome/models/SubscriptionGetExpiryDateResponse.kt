package com.ea.easmarthome.models

data class SubscriptionGetExpiryDateResponse(val baseResponse: BaseResponse, val expiryDate: String)
