/*
 * Downloads a single URL on an AsyncTask worker. From Android R onward the file is written through
 * MediaStore into Downloads plus the storage folder name. Below R it is written to the path given
 * in file. doInBackground returns a status string, and onPostExecute compares that string with
 * fixed failure texts to choose the flag passed to SingleFileDownloadStatus. The texts in the two
 * methods must therefore match exactly. Progress percentages are published as the data arrives,
 * but onProgressUpdate does nothing with them.
 */
package com.melleria.instavideodownloader.utils

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.melleria.instavideodownloader.utils.Constants.Companion.DEFAULT_PATH
import com.melleria.instavideodownloader.utils.Constants.Companion.STORAGE_FOLDER_NAME

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

/**
 * On R and later only the last path segment of file is used, as the display name. Below R it is
 * the full output path. The listener must be non-null by the time onPostExecute runs, because it
 * is dereferenced with !!.
 */
class DownloadFile(val context: Context, private val file:String, private var singleFileDownloadStatus: SingleFileDownloadStatus?) :
    AsyncTask<String?, String?, String>() {

    interface SingleFileDownloadStatus {
        fun finishedSingle(message: String, status: Boolean)
    }

    /**
     * Only the first URL argument is read.
     */
    override fun doInBackground(vararg fUrl: String?): String {
        return try {
            val url = URL(fUrl[0])
            Log.e("url", url.toString())
            // This connection is used only to get the content length. The body is fetched
            // separately through url.openStream(), which opens a second connection.
            val connection = FirebasePerfUrlConnection.instrument(url.openConnection())
            connection.connect()
            // getting file length
            val lengthOfFile = connection.contentLength
            // The permission check runs after connecting, so an unreachable host is reported as a
            // network message instead of a permission message.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !Helpers.hasPermission(context)) {
                return "Storage permission required"
            } else {
                // input stream to read file - with 8k buffer
                val input: InputStream = BufferedInputStream(url.openStream(), 8192)
                // This is the writable folder at the SD card
                val path=SharedPref.getInstance(context).getString(
                    "storage_chooser_path",
                    DEFAULT_PATH
                )
                // The folder is created on every version, but the writes below go through
                // MediaStore or to file rather than directly to this path.
                val storagePath=path + STORAGE_FOLDER_NAME + "/"
                val directory = File(storagePath)
                if (!directory.exists()) {
                    directory.mkdirs()
                }
                val mimeType: String = if (file.contains(".mp4")) {
                    "video/*"
                } else {
                    "image/*"
                }
                Log.e("ContentValues", "doInBackground: file $file")
                var output: OutputStream?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val resolver = context.contentResolver
                    val contentValues = ContentValues()
                    // For example, "dir/sub/pic.jpg" is stored as "pic.jpg".
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.split("/").last())
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    contentValues.put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + STORAGE_FOLDER_NAME
                    )
                    val uri = resolver.insert(
                        MediaStore.Files.getContentUri("external"),
                        contentValues
                    )
                    // If insert returns null, the !! throws here and the catch returns "Something
                    // went wrong".
                    output = resolver.openOutputStream(uri!!)
                    val data = ByteArray(8192)
                    var total: Long = 0
                    var count: Int
                    // The percentage is computed in Long before it is cut to Int. For example,
                    // 4096 bytes read out of 8192 publishes "50".
                    while (input.read(data).also { count = it } != -1) {
                        total += count.toLong()
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (total * 100 / lengthOfFile).toInt())
                        output?.write(data, 0, count)
                    }
                    // This rebuilds the path that MediaStore's RELATIVE_PATH and DISPLAY_NAME
                    // point to under the public Downloads folder.
                    val savedFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + STORAGE_FOLDER_NAME + "/" + file.split("/").last())
                    MediaScanner(context, savedFile, mimeType)
                    // flushing output
                    output?.flush()
                    // closing streams
                    output?.close()
                    input.close()
                } else {
                    output = FileOutputStream(file)
                    val data = ByteArray(8192)
                    var total: Long = 0
                    var count: Int
                    while (input.read(data).also { count = it } != -1) {
                        total += count.toLong()
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (total * 100 / lengthOfFile).toInt())
                        output.write(data, 0, count)
                    }
                    val savedFile = File(file)
                    MediaScanner(context, savedFile, mimeType)
                    // flushing output
                    output.flush()
                    output.close()
                    input.close()
                }
                "Download finished"
            }
        } catch (e: java.lang.Exception) {
            // Errors are sorted by substrings of their message. Timeouts and unreachable networks
            // are not sent to Crashlytics, while every other failure is recorded.
            if (e.toString()
                    .contains("Connection timed out") || e.toString()
                    .contains("Network is unreachable")
            ) {
                "Network Error Please try again"
            } else if (e.toString().contains("Unable to resolve host")) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e("Error: ", e.toString())
                "Network problem! Check you network and try again"
            } else {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e("Error: ", e.toString())
                "Something went wrong"
            }
        }
    }

    override fun onProgressUpdate(vararg progress: String?) {
    }

    override fun onPostExecute(message: String) {
        // Only these four exact texts report false. Any other string, including "Download
        // finished", reports true.
        when (message) {
            "Network Error Please try again" -> {
                singleFileDownloadStatus!!.finishedSingle(message, false)
            }
            "Network problem! Check you network and try again" -> {
                singleFileDownloadStatus!!.finishedSingle(message, false)
            }
            "Storage permission required" -> {
                singleFileDownloadStatus!!.finishedSingle(message, false)
            }
            "Something went wrong" -> {
                singleFileDownloadStatus!!.finishedSingle(message, false)
            }
            else -> {
                singleFileDownloadStatus!!.finishedSingle(message, true)
            }
        }
    }

}
