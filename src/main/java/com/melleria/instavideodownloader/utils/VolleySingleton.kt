/*
 * Holds a single Volley request queue built on the application context, and addToRequestQueue
 * hands requests to it.
 */
package com.melleria.instavideodownloader.utils

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * One request queue for the whole app.
 */
class VolleySingleton private constructor(context: Context) {

    val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }

    companion object {
        @Volatile
        private var INSTANCE: VolleySingleton? = null

        fun getInstance(context: Context): VolleySingleton {
            // Double-checked locking: the volatile field lets the fast path skip the lock, and the
            // second check inside the lock stops two threads from each creating a queue.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: VolleySingleton(context).also { INSTANCE = it }
            }
        }
    }
}
