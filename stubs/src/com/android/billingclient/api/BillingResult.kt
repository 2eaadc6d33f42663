// Stand-in for the Google Play Billing library: the result code and message of a billing call.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String)
