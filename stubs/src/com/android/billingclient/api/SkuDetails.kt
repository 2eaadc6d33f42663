// Stand-in for the Google Play Billing library: the details of a product, here only its sku.
package com.android.billingclient.api

class SkuDetails internal constructor(val sku: String)
