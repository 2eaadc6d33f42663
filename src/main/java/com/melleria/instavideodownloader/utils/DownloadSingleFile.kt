/*
 * Downloads one remote file on a background thread and saves it as fileName plus .mp4 or .jpg
 * according to type, while driving a DonutProgress and reporting the outcome to a
 * SingleFileDownloadStatus listener. On Android 11 and above the bytes go into a MediaStore entry
 * under Download/InstagramVideoSaver; on older versions they go into a folder built from the
 * stored storage path. Errors become fixed message strings, and onPostExecute compares against the
 * same strings to choose failure or success handling, so both methods must use identical text.
 */
package com.melleria.instavideodownloader.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View

import com.github.lzyzsd.circleprogress.DonutProgress
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfUrlConnection

import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

class DownloadSingleFile(
    val context: Context,
    private val fileName: String?,
    val type: String,
    private val donutProgress: DonutProgress?,
    private var singleFileDownloadStatus: SingleFileDownloadStatus?
) :
    AsyncTask<String, String, String>() {

    /**
     * Only fUrl[0] is read. Calling execute with no URL throws inside the try, and that exception
     * maps to "Something went wrong".
     */
    override fun doInBackground(vararg fUrl: String): String? {
        var count: Int
        try {
            val url = URL(fUrl[0])
            Log.e("url", url.toString())
            val conn = FirebasePerfUrlConnection.instrument(
                url.openConnection()
            )
            conn.connect()
            // The server-reported length is the denominator for every progress percentage below.
            val lengthOfFile = conn.contentLength
            // Reads in 8192-byte chunks, matching the data buffer.
            val inputStream: InputStream = BufferedInputStream(FirebasePerfUrlConnection.openStream(url), 8192)
            // A null fileName is rendered as "null" by the string template, so the file would be
            // named "null.mp4" or "null.jpg".
            val name = if (type == "video") {
                "$fileName.mp4"
            } else {
                "$fileName.jpg"
            }
            val sharedPref = SharedPref.getInstance(context)
            // The folder is resolved from the "storage_chooser_path" preference, falling back to
            // Constants.DEFAULT_PATH, and is created before the write path is chosen, so it exists
            // on every version.
            val folderPath =
                sharedPref.getString("storage_chooser_path", Constants.DEFAULT_PATH) + "/InstagramVideoSaver/"
            Log.e(TAG, "doInBackground: Folder Name $folderPath")
            val folder = File(folderPath)
            if (!folder.exists()) {
                folder.mkdirs()
            }
            val output: OutputStream?
            val mimeType: String
            if (name.contains(".mp4")) {
                mimeType = "video/*"
            } else {
                mimeType = "image/*"
            }
            // Android 11 and above: write through MediaStore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val resolver = context.contentResolver
                val contentValues = ContentValues()
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                val relativePath = Environment.DIRECTORY_DOWNLOADS + "/InstagramVideoSaver"
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                val mediaUri = MediaStore.Files.getContentUri("external")
                // A null result here makes the !! below throw, and the catch turns that into
                // "Something went wrong".
                val imagesUri = resolver.insert(mediaUri, contentValues)
                // The result of localFileExist is only logged; it does not change what is written.
                Log.e(
                    TAG,
                    "doInBackground: " + this.localFileExist(imagesUri.toString(), context)
                )
                output = resolver.openOutputStream(imagesUri!!)
            } else {
                output = FileOutputStream(folderPath + name)
            }
            var total: Long = 0
            val data = ByteArray(8192)
            // For a 32768-byte file, the first full 8192-byte chunk gives 8192 * 100 / 32768 = 25.
            while (inputStream.read(data).also { count = it } != -1) {
                total += count.toLong()
                val downloadProgress = (total * 100 / lengthOfFile).toInt()
                publishProgress("" + downloadProgress)
                output?.write(data, 0, count)
            }
            //MediaScanner
            val format: String
            val f: File
            // On Android 11 and above the scanner gets the public Downloads path matching
            // RELATIVE_PATH; otherwise it gets the file actually written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                format = if (name.contains(".mp4")) {
                    "video/*"
                } else {
                    "image/*"
                }
                f = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/InstagramVideoSaver/" + name)
                MediaScanner(
                    context, f, format
                )
            } else {
                format =
                    if (name.contains(".mp4")) {
                        "video/*"
                    } else {
                        "image/*"
                    }
                f = File(folderPath + name)
                MediaScanner(context, f, format)
            }
            output?.flush()
            output?.close()
            inputStream.close()
            return "Download finished"
        } catch (e: Exception) {
            Log.e("TAG", "doInBackground: $e")
            // Substring checks on the exception text run in order. Only timeouts and unreachable
            // networks skip the Crashlytics report.
            if (e.toString().contains("timed out") ||
                e.toString().contains("Network is unreachable")
            ) {
                return "Network Error Please try again"
            } else if (e.toString().contains("Unable to resolve host")) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e("Error: ", e.toString())
                return "Network problem! Check you network and try again"
            } else if (e is FileNotFoundException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e("Error: ", e.toString())
                return "Please clear the app data if this happens again"
            }
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e("Error: ", e.toString())
            return "Something went wrong"
        }
    }

    /**
     * Updating progress bar
     */
    override fun onProgressUpdate(vararg progress: String?) {
        // Parses the percentage string sent by publishProgress, for example "25" becomes 25.0.
        donutProgress!!.progress = progress[0]!!.toFloat()
    }

    /**
     * Reports the download result to the listener and resets the progress bar
     */
    override fun onPostExecute(message: String) {
        Log.e("onPostDownloadSingle", "onPostExecute: $message")
        // These strings must match the ones doInBackground returns. Every failure notifies the
        // listener with false, but "Something went wrong" leaves the bar at its last value.
        if (message == "Network Error Please try again" ||
            message == "Unable to resolve host" ||
            message == "Network problem! Check you network and try again" ||
            message == "Something went wrong" ||
            message == "Please clear the app data if this happens again"
        ) {
            singleFileDownloadStatus!!.finishedSingle(message, false)
            if (message == "Network Error Please try again" ||
                message == "Unable to resolve host" ||
                message == "Network problem! Check you network and try again" ||
                message == "Please clear the app data if this happens again"
            ) {
                donutProgress!!.progress = 0f
            }
        } else {
            // Success resets and hides the bar before the listener hears about it.
            donutProgress!!.progress = 0f
            donutProgress.visibility = View.GONE
            singleFileDownloadStatus!!.finishedSingle(message, true)
        }
    }

    fun localFileExist(localPathOrUri: String?, context: Context): Boolean {
        if (localPathOrUri == null || localPathOrUri.isEmpty()) {
            return false
        }
        val exist = File(localPathOrUri).exists()
        if (exist) return exist
        val cr = context.contentResolver
        val uri = Uri.parse(localPathOrUri)
        try {
            val inputStream = cr.openInputStream(uri)
            if (null != inputStream) {
                inputStream.close()
                return true
            }
        } catch (ignored: java.lang.Exception) {
        }
        // This is reached only when the File check failed and no stream opened, so it returns
        // false.
        return exist
    }

    interface SingleFileDownloadStatus {
        fun finishedSingle(message: String?, status: Boolean)
    }

    companion object {
        private const val TAG = "DownloadSingleFile"
    }
}
