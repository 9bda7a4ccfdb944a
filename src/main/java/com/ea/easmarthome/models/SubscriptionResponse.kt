package com.ea.easmarthome.models

data class SubscriptionResponse(val baseResponse: BaseResponse, val subscription: Subscription) {
    data class Subscription(val expiryDate: String?, val isActive: Boolean)
}
