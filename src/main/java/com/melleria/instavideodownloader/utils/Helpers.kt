/*
 * Static helpers shared by the screens: a theme colour, a connectivity check, short toasts, store
 * and web links, mail, a storage permission check, and the callback type through which
 * ApiConnector.getResponse reports. Everything sits in the companion object, so callers use
 * Helpers.name without an instance.
 */
package com.melleria.instavideodownloader.utils

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.view.Window
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.melleria.instavideodownloader.R
import com.melleria.instavideodownloader.models.Graphql

class Helpers {

    companion object {

        /**
         * Recipient that mailTo addresses.
         */
        private const val MAIL_ADDRESS = "support@melleria.com"

        /**
         * The light theme's status bar takes the primary dark colour.
         */
        fun statusBarColorChange(window: Window, activity: Activity) {
            window.statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark)
        }

        fun isInternetAvailable(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network gives null and so false, and a network that exists but is not
            // connected also gives false.
            return connectivityManager.activeNetworkInfo?.isConnected == true
        }

        fun toast(message: String, context: Context) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        /**
         * Opens the app's store page, in the store app when there is one, else in the browser.
         */
        fun rateUs(context: Context, appId: String) {
            // The market scheme opens the store app. With no store app installed, startActivity
            // throws ActivityNotFoundException and the store's web page is opened through privacy
            // instead.
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId"))
                )
            } catch (e: ActivityNotFoundException) {
                privacy(context, "https://play.google.com/store/apps/details?id=$appId")
            }
        }

        /**
         * Opens a web page, such as the privacy policy or the FAQ.
         */
        fun privacy(context: Context, url: String) {
            // Nothing is caught here. With no app able to open the page, startActivity throws
            // ActivityNotFoundException to the caller, including rateUs's fallback.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        fun mailTo(context: Context) {
            // SENDTO with a mailto URI offers only mail apps in the chooser, and the subject is
            // the app's name.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$MAIL_ADDRESS"))
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
            context.startActivity(Intent.createChooser(intent, "Send mail"))
        }

        /**
         * True only when WRITE_EXTERNAL_STORAGE is already granted; this method does not request
         * it.
         */
        fun hasPermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * The outcome of ApiConnector.getResponse: the post's graphql part, or the error text.
         */
        interface ResponseResult {
            fun result(graphQl: Graphql)
            fun error(error: String)
        }
    }
}
