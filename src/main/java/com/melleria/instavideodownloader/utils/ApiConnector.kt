/*
 * Fetches a JSON document with a Volley GET and parses it with Gson into InstagramModel. Only its
 * graphql part is handed to the caller's ResponseResult. The request carries a Cookie header built
 * from values stored in SharedPref. getResponse returns as soon as the request is queued, and the
 * outcome arrives later through exactly one of result.result or result.error. A parse failure also
 * shows a toast and logs to Crashlytics before result.error is called. A network failure goes
 * straight to result.error with the VolleyError text.
 */
package com.melleria.instavideodownloader.utils

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.melleria.instavideodownloader.models.InstagramModel

import me.drakeet.support.toast.ToastCompat

class ApiConnector  {


    companion object {

        /**
         * The context is used both to reach the request queue and to show toasts from the response
         * listener. The result callbacks run after this method has returned.
         */
        fun getResponse(
            responseUrl: String,
            context: Context,
            pref: SharedPref,
            result: Helpers.Companion.ResponseResult
        ) {
            // The returned queue is not kept, and the request is enqueued through
            // addToRequestQueue further down.
            VolleySingleton.getInstance(context)
                .requestQueue
            try {
                // An anonymous subclass is used only so getHeaders can be overridden. The
                // listeners passed here decide which result callback fires.
                val stringreq: StringRequest = object : StringRequest(
                    Request.Method.GET,
                    responseUrl,
                    Response.Listener<String?> { s: String? ->
                        try {
                            Log.e("TAG", "getResponse: My response --> " + s)
                            Log.e("TAG", "getResponse: URL -->  $responseUrl")
                            // A body that does not fit the model's shape throws here and falls to
                            // the catch below, which reports it through result.error.
                            val instagramModel =
                                Gson().fromJson(s, InstagramModel::class.java)
                            // Gson returns null for a null or empty body, so this access then
                            // throws and is handled by the catch below.
                            val graphql = instagramModel.graphql
                            result.result(graphql)
                        } catch (e: java.lang.Exception) {
                            Log.e("API-CONNECTOR", "getResponse: $e")
                            FirebaseCrashlytics.getInstance()
                                .log("API ERROR $e")
                            // Only this particular parse failure sends the URL and raw body to
                            // Crashlytics. Every other error only shows a generic toast. Both then
                            // reach the caller through result.error.
                            if (e.toString()
                                    .contains("Expected BEGIN_OBJECT but was BEGIN_ARRAY")
                            ) {
                                ToastCompat.makeText(
                                    context,
                                    "Try again or restart your device.",
                                    Toast.LENGTH_SHORT
                                ).show()
                                FirebaseCrashlytics.getInstance()
                                    .log("Url $responseUrl")
                                FirebaseCrashlytics.getInstance().log("response $s")
                                FirebaseCrashlytics.getInstance().log("error $e")
                            } else Toast.makeText(
                                context,
                                "Error! Please try again or restart your device.",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            // The ErrorListener below covers transport and HTTP failures, so the
                            // caller receives error strings from two different sources.
                            result.error(e.toString())
                        }
                    },
                    Response.ErrorListener { volleyError: VolleyError ->
                        result.error(volleyError.toString())
                    }) {
                    // Preferences are read when Volley builds the request, not when getResponse is
                    // called. For example, an empty sessionid with fixer true and serverId "abc"
                    // gives "Cookie: sessionid=abc". If the value is null, the text null ends up
                    // in the cookie.
                    override fun getHeaders(): MutableMap<String, String> {
                        var sess = pref.getString("sessionid")
                        val serverId = pref.getString("serverId")
                        val fixer = pref.getBoolean("fixer", false)
                        // fall back to the server-provided session when none is stored
                        if (sess.isNullOrEmpty() && fixer) {
                            sess = serverId
                        }
                        // This map holds the only headers this override supplies, and Cookie is
                        // its single entry.
                        val headers = HashMap<String, String>()
                        headers["Cookie"] = "sessionid=$sess"
                        return headers
                    }
                }
                VolleySingleton.getInstance(context).addToRequestQueue(stringreq)
            } catch (e: java.lang.Exception) {
                // This catch only covers building and enqueuing the request, because listener code
                // runs later outside this try. Any exception here ends without calling result at
                // all.
                if (e.toString()
                        .contains("GSON throwing “Expected BEGIN_OBJECT but was BEGIN_ARRAY")
                ) {
                    FirebaseCrashlytics.getInstance()
                        .log("Url ex $responseUrl")
                    FirebaseCrashlytics.getInstance().log("error ex $e")
                }
            }
        }

    }

}
