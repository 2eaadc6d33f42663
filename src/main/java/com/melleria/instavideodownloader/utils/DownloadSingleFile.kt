package com.melleria.instavideodownloader.utils

import android.content.ContentResolver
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
import java.net.URLConnection

/**
 * Downloads one URL to a file named from fileName. The name ends in .mp4 when type is "video" and
 * in .jpg otherwise. Progress and the result text go to the donut view and the listener.
 */
class DownloadSingleFile(
    val context: Context,
    fileName: String?,
    type: String,
    private val donut_progress: DonutProgress?,
    private var singleFileDownloadStatus: SingleFileDownloadStatus?
) :
    AsyncTask<String, String, String>() {
    private val fName: String?
    val type: String

    /**
     * Only fUrl[0] is downloaded.
     */
    override fun doInBackground(vararg fUrl: String): String? {
        var count: Int
        try {
            val url = URL(fUrl[0])
            Log.e("url", url.toString())
            val conn = FirebasePerfUrlConnection.instrument(
                url.openConnection()
            ) as URLConnection
            conn.connect()
            val lengthOfFile = conn.contentLength
            // Progress below is measured against lengthOfFile as reported by the connection.
            val inputStream: InputStream = BufferedInputStream(FirebasePerfUrlConnection.openStream(url), 8192)
            val name: String
            name = if (type == "video") {
                "$fName.mp4"
            } else {
                "$fName.jpg"
            }
            val sharedPref = SharedPref.getInstance(context)
            val FOLDER_PATH =
                sharedPref.getString("storage_chooser_path", Constants.DEFAULT_PATH) + "/InstagramVideoSaver/"
            Log.e(TAG, "doInBackground: Folder Name $FOLDER_PATH")
            val folder = File(FOLDER_PATH)
            if (!folder.exists()) {
                folder.mkdirs()
            }
            val imagesUri: Uri?
            val resolver: ContentResolver
            val contentValues: ContentValues
            var outpStream: OutputStream? = null
            val type2: String
            // Any name containing ".mp4" is given a video MIME type.
            if (name.contains(".mp4")) {
                type2 = "video/*"
            } else {
                type2 = "image/*"
            }
            // Android 11 and above: write through MediaStore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                resolver = context.contentResolver
                contentValues = ContentValues()
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, type2)
                val mediaUri: Uri
                val m_Path = Environment.DIRECTORY_DOWNLOADS + "/InstagramVideoSaver"
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, m_Path)
                mediaUri = MediaStore.Files.getContentUri("external")
                imagesUri = resolver.insert(mediaUri, contentValues)
                Log.e(
                    TAG,
                    "doInBackground: " + this.localFileExist(imagesUri.toString(), context)
                )
                // A null insert result throws here and ends in "Something went wrong".
                outpStream = resolver.openOutputStream(imagesUri!!)
            } else {
                outpStream = FileOutputStream(FOLDER_PATH + name)
            }
            val output: OutputStream? = outpStream
            var total: Long = 0
            val data = ByteArray(8192)
            while (inputStream.read(data).also { count = it } != -1) {
                total += count.toLong()
                // Example: 4096 of 8192 bytes gives 50. A lengthOfFile of 0 divides by zero and
                // ends in the generic error.
                val downloadProgress = (total * 100 / lengthOfFile).toInt()
                publishProgress("" + downloadProgress)
                output?.write(data, 0, count)
            }
            //MediaScanner
            var format: String
            var f: File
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
                f = File(FOLDER_PATH + name)
                MediaScanner(context, f, format)
            }
            output?.flush()
            output?.close()
            inputStream.close()
            return "Download finished"
        } catch (e: Exception) {
            Log.e("TAG", "doInBackground: $e")
            // The checks use message text. Only timeouts and unreachable networks skip the
            // Crashlytics report.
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
        // Values are integer percentages sent as strings by publishProgress.
        donut_progress!!.progress = progress[0]!!.toFloat()
    }

    /**
     * Reports the download result to the listener and resets the progress bar
     */
    override fun onPostExecute(message: String) {
        Log.e("onPostDownloadSingle", "onPostExecute: $message")
        // The strings must match those returned by doInBackground exactly. Anything else is
        // treated as success.
        if (message == "Network Error Please try again" ||
            message == "Unable to resolve host" ||
            message == "Network problem! Check you network and try again" ||
            message == "Something went wrong" ||
            message == "Please clear the app data if this happens again"
        ) {
            singleFileDownloadStatus!!.finishedSingle(message, false)
            // "Something went wrong" reports failure but leaves the progress value unchanged.
            if (message == "Network Error Please try again" ||
                message == "Unable to resolve host" ||
                message == "Network problem! Check you network and try again" ||
                message == "Please clear the app data if this happens again"
            ) {
                donut_progress!!.progress = 0f
            }
        } else {
            donut_progress!!.progress = 0f
            donut_progress.visibility = View.GONE
            singleFileDownloadStatus!!.finishedSingle(message, true)
        }
    }

    /**
     * Returns true if the string is an existing file path, or a content URI that the resolver can
     * open. Null, empty or unopenable input gives false.
     */
    fun localFileExist(localPathOrUri: String?, context: Context): Boolean {
        if (localPathOrUri == null || localPathOrUri.isEmpty()) {
            return false
        }
        val exist = File(localPathOrUri).exists()
        if (exist) return exist
        val cr = context.contentResolver
        val uri = Uri.parse(localPathOrUri)
        var `is`: InputStream?
        try {
            `is` = cr.openInputStream(uri)
            if (null != `is`) {
                `is`.close()
                return true
            }
        } catch (ignored: java.lang.Exception) {
        }
        return exist
    }

    interface SingleFileDownloadStatus {
        fun finishedSingle(message: String?, status: Boolean)
    }

    companion object {
        private const val TAG = "DownloadSingleFile"
    }

    init {
        fName = fileName
        this.type = type
    }
}
