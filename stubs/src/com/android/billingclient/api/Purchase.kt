// Stand-in for the Google Play Billing library: an owned purchase (only made by BillingClient.grantForTest).
package com.android.billingclient.api

import org.json.JSONObject

class Purchase internal constructor(val sku: String, val purchaseToken: String, internal val skuType: String) {

    object PurchaseState {
        const val PURCHASED = 1
    }

    val purchaseState = PurchaseState.PURCHASED

    var isAcknowledged = false
        internal set

    val originalJson: String
        get() = JSONObject().put("sku", sku).put("purchaseToken", purchaseToken)
            .put("acknowledged", isAcknowledged).toString()
}
