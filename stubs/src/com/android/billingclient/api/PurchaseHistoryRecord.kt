// Stand-in for the Google Play Billing library: one entry of the purchase history.
package com.android.billingclient.api

class PurchaseHistoryRecord internal constructor(val originalJson: String, val purchaseToken: String)
