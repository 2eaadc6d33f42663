/*
 * Shows the Instagram website in a WebView so the user can sign in, and ends once a session cookie
 * appears. onCreate first sets up the cookie manager and SharedPref, then builds the WebView. Its
 * client takes over every navigation, loads it in the same view, and then calls getCookie.
 * getCookie scans the site's cookie string, saves the matching value in SharedPref, and reports
 * whether it found one. On a match the activity sets result code 1 with a "success" extra, marks
 * "private_session" true and finishes; any exception during setup also finishes it.
 */
package com.melleria.instavideodownloader.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.melleria.instavideodownloader.R
import com.melleria.instavideodownloader.utils.Helpers
import com.melleria.instavideodownloader.utils.SharedPref

class InstaWebviewActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the WebView exists, so getCookie is only safe to call after
     * onCreate has run.
     */
    lateinit var cookieManager: CookieManager
    lateinit var pref: SharedPref
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The helper status bar colouring is applied only when night mode is off.
        if (!SharedPref.getInstance(this@InstaWebviewActivity).isNightModeEnabled()) {
            Helpers.statusBarColorChange(window,this@InstaWebviewActivity)
        }
        setContentView(R.layout.activity_insta_webview_activitiy)
        try {
            pref = SharedPref.getInstance(this)
            cookieManager = CookieManager.getInstance()
            val webView: WebView
            cookieManager.setAcceptCookie(true)
            // On API 23 and up the WebView uses the activity directly; below that it is built on a
            // context made from an empty Configuration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                webView = WebView(this)
            } else {
                Log.e("TAG", "onCreate: less", )
                webView = WebView(createConfigurationContext(Configuration()))
            }
            // This replaces the layout set a few lines above, so the WebView fills the whole
            // screen.
            setContentView(webView)

            //init the WebView settings
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true

            //Load the website in the Web View
            webView.loadUrl("https://www.instagram.com")
            // The client is attached after the first load starts; it handles the navigations that
            // follow.
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    //logize the current session and close the activity if found as logged in..
                    webView.loadUrl(url)
                    if (getCookie("sessionid")) {
                        val intent = Intent()
                        intent.putExtra("success", true)
                        pref.putBoolean("private_session",true)
                        // Result code 1 differs from RESULT_OK (-1), so callers must test for 1.
                        setResult(1, intent)
                        finish()
                    }
                    return true
                }
            }
        }catch (e: Exception){
            finish()
        }
    }

    /**
     * Method responsible for getting cookie of session and storing into the shared pref
     */
    fun getCookie(cookieName: String): Boolean {
        // A null cookie string means the site has no cookies yet, giving false.
        val cookies = cookieManager.getCookie("https://www.instagram.com") ?: return false
        for (cookie in cookies.split(";")) {
            // The name test is a substring match and the first hit wins; for example, "
            // sessionid=abc" splits into [" sessionid", "abc"], and "abc" is stored under the key
            // "sessionid" whatever cookieName is.
            if (cookie.contains(cookieName)) {
                val nameAndValue = cookie.split("=")
                pref.putString("sessionid",nameAndValue[1])
                return true
            }
        }   
        return false
    }
}
