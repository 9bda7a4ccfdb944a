/*
 * queryPurchasesAsync ignores productType and returns every purchase listed, and startConnection
 * always reports OK, whereas Play Billing asks the store for purchases of that type only.
 */
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Stand-in for Google Play Billing, which can't be had here. The store answers unpaid: it holds
 * no purchase unless a test adds one to purchases. Answers come later, on the main thread.
 */
class BillingClient private constructor() {

    object BillingResponseCode {
        const val OK = 0
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder {
        fun build() = BillingClient()
    }

    fun startConnection(listener: BillingClientStateListener) {
        main.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryPurchasesAsync(productType: String, listener: PurchasesResponseListener) {
        val found = purchases.toList()
        main.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), found) }
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())

        /**
         * The user's subscriptions in the store.
         */
        val purchases = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

/**
 * A purchase as the store signs it: originalJson holds orderId, purchaseToken and purchaseState
 * (0 purchased, 4 pending).
 */
class Purchase(val originalJson: String, val signature: String) {

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    private val json = JSONObject(originalJson)
    val orderId: String? get() = json.optString("orderId").ifEmpty { null }
    val purchaseToken: String get() = json.getString("purchaseToken")
    val purchaseState
        get() = if (json.optInt("purchaseState") == 4) PurchaseState.PENDING else PurchaseState.PURCHASED
}
