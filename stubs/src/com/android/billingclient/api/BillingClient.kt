// Stand-in for the Google Play Billing library (com.android.billingclient.api): a billing service that
// answers UNPAID. Nothing is owned and launchBillingFlow answers BILLING_UNAVAILABLE. Only a test's own
// call to BillingClient.grantForTest(sku, skuType) makes a sku owned (resetForTest() clears it); main code never
// calls these. Callbacks are delivered on the main thread through the main Looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    class PurchasesResult(val purchasesList: List<Purchase>?)

    private val main = Handler(Looper.getMainLooper())
    private var closed = false

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        closed = false
        post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
        }
    }

    fun endConnection() {
        closed = true
        isReady = false
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skusList.map { SkuDetails(it) }
        post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK, ""), details) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = owned[params.skuDetails.sku]
        val result = if (purchase != null) BillingResult(BillingResponseCode.OK, "")
        else BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing stand-in: nothing can be bought")
        post { listener?.onPurchasesUpdated(result, purchase?.let { mutableListOf(it) }) }
        return result
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = owned.values.firstOrNull { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        val result = if (purchase != null) BillingResult(BillingResponseCode.OK, "")
        else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Billing stand-in: no such purchase")
        post { listener.onAcknowledgePurchaseResponse(result) }
    }

    fun queryPurchases(skuType: String) =
        PurchasesResult(owned.values.filter { it.skuType == skuType }.toMutableList())

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        val records = owned.values.filter { it.skuType == skuType }
            .map { PurchaseHistoryRecord(it.originalJson, it.purchaseToken) }.toMutableList()
        post { listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK, ""), records) }
    }

    private fun post(block: () -> Unit) {
        main.post { if (!closed) block() }
    }

    companion object {
        private val owned = LinkedHashMap<String, Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** TEST ONLY: makes [sku] of [skuType] owned, as a PURCHASED, unacknowledged purchase. Never called by the app. */
        @JvmStatic
        fun grantForTest(sku: String, skuType: String) {
            owned[sku] = Purchase(sku, "stand-in-token-$sku", skuType)
        }

        /** TEST ONLY: forgets every purchase granted by [grantForTest]. */
        @JvmStatic
        fun resetForTest() {
            owned.clear()
        }
    }
}
