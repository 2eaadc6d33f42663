// Stand-in for Firebase Cloud Messaging (a Google-hosted service, not rebuilt here): topic calls are only logged.
package com.google.firebase.messaging

import android.util.Log

class FirebaseMessaging private constructor() {
    fun subscribeToTopic(topic: String) {
        Log.i(TAG, "subscribeToTopic $topic")
    }

    fun unsubscribeFromTopic(topic: String) {
        Log.i(TAG, "unsubscribeFromTopic $topic")
    }

    companion object {
        private const val TAG = "FirebaseMessaging"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
