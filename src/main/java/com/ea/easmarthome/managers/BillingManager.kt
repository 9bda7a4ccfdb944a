package com.ea.easmarthome.managers

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * The user's subscription in the store: connect, then check whether one is active.
 */
class BillingManager {

    private lateinit var billingClient: BillingClient
    private var connectComplete: (() -> Unit)? = null
    private var subscriptionStatusUpdated: ((Boolean, Purchase?) -> Unit)? = null

    fun setConnectComplete(connectComplete: () -> Unit) {
        this.connectComplete = connectComplete
    }

    fun setSubscriptionStatusUpdated(
        subscriptionStatusUpdated: (hasActiveSubscription: Boolean, purchase: Purchase?) -> Unit
    ) {
        this.subscriptionStatusUpdated = subscriptionStatusUpdated
    }

    fun startConnection(activity: Activity) {
        billingClient = BillingClient.newBuilder(activity).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    connectComplete?.invoke()
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    fun checkSubscriptionStatus() {
        billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS) { _, purchases ->
            val purchase = purchases.firstOrNull {
                it.purchaseState == Purchase.PurchaseState.PURCHASED
            }
            subscriptionStatusUpdated?.invoke(purchase != null, purchase)
        }
    }

    companion object {
        val shared = BillingManager()
    }
}
