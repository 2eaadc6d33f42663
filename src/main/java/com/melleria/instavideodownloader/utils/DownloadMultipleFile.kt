/*
 * Downloads a list of remote files on a background thread, names each after the matching entry in
 * fileNames, and reports combined progress to a DonutProgress and the result to a
 * MultipleFilesDownloadStatus listener. doInBackground first connects to every URL to add up their
 * content lengths, then streams the files in order. On Android 11 and above each file becomes a
 * MediaStore entry under Download/InstagramVideoSaver; on older versions it is written to a folder
 * under the stored storage path. One running byte count across all files drives the progress
 * percentages. Any exception ends the whole batch and becomes one of a fixed set of message
 * strings, which onPostExecute matches by exact text.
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
import android.widget.Toast

import com.github.lzyzsd.circleprogress.DonutProgress
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.melleria.instavideodownloader.database.FileType
import com.melleria.instavideodownloader.database.UserInfoList

import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

/**
 * Entry i of fileNames names the file downloaded from entry i of the FileType list passed to
 * execute. donutProgress and downloadStatus are dereferenced with !! on the main thread, so both
 * must be non-null whenever progress or a result is delivered.
 */
class DownloadMultipleFile(
    private val context: Context,
    private val fileNames: ArrayList<UserInfoList>?,
    private val donutProgress: DonutProgress?,
    private var downloadStatus: MultipleFilesDownloadStatus?
) :

    AsyncTask<ArrayList<FileType>, String, String>() {

    override fun onPreExecute() {
        super.onPreExecute()
    }

    /**
     * Only the first vararg element is read. A null list throws at the !! below, before the try,
     * so it never reaches the error-to-message mapping.
     */
    override fun doInBackground(vararg fUrl: ArrayList<FileType>?): String? {
        var count: Int
        var totalSize = 0
        val files = fUrl[0]!!
        try {
            // Sum of the sizes of all files, used for the overall progress
            for (file in files) {
                Log.e("f_url", file.url)
                val url = URL(file.url)
                val conn = FirebasePerfUrlConnection.instrument(
                    url.openConnection()
                )
                // Each URL is connected twice: once here only to read its length, and again in the
                // download loop to read its body.
                totalSize += conn.contentLength
                Log.e("size", totalSize.toString())
            }
            // total is never reset between files, so the percentage covers the whole batch. With
            // files of 300 and 700 bytes, totalSize is 1000: after the first file the bar reads
            // 30, and 350 bytes into the second it reads 65.
            var total: Long = 0
            var index = 0
            // Android 11 and above: write through MediaStore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                for (file in files) {
                    val url = URL(file.url)
                    Log.e("url", url.toString())
                    val conn = FirebasePerfUrlConnection.instrument(
                        url.openConnection()
                    )
                    conn.connect()
                    conn.contentLength
                    // Bytes are read in 4096-byte chunks, matching the data buffer below.
                    val inputStream: InputStream = BufferedInputStream(
                        FirebasePerfUrlConnection.openStream(url),
                        4096
                    )
                    // A "video" type gets .mp4 and any other type gets .jpg, so an fName of "clip"
                    // with type video becomes "clip.mp4".
                    val fileName = if (file.type == "video") {
                        fileNames!![index].fName + ".mp4"
                    } else {
                        fileNames!![index].fName + ".jpg"
                    }
                    // The MIME type is inferred from the extension chosen just above, not from the
                    // server response.
                    val mimeType = if (fileName.contains(".mp4")) {
                        "video/*"
                    } else {
                        "image/*"
                    }
                    val resolver = context.contentResolver
                    val contentValues = ContentValues()
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    // RELATIVE_PATH places the new entry in the shared
                    // Download/InstagramVideoSaver folder without direct file access.
                    contentValues.put(
                        MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS +
                                "/InstagramVideoSaver"
                    )
                    val mediaUri = MediaStore.Files.getContentUri("external")
                    // If insert returns null, the !! on the next line throws a
                    // NullPointerException. The catch maps it to "Something went wrong".
                    val imagesUri: Uri? = resolver.insert(mediaUri, contentValues)
                    val output: OutputStream? = resolver.openOutputStream(imagesUri!!)
                    val data = ByteArray(4096)
                    // read returns the number of bytes filled, or -1 at end of stream; the also
                    // block stores that value in count before the comparison.
                    while (inputStream.read(data).also { count = it } != -1) {
                        total += count.toLong()
                        // The product is taken in Long before dividing, so partial progress is not
                        // truncated to zero. For example, 512 of 2048 bytes gives 51200 / 2048 =
                        // 25.
                        val downloadProgress = (total * 100 / totalSize).toInt()
                        // Progress travels as a string, and onProgressUpdate parses it back to a
                        // float on the main thread.
                        publishProgress("" + downloadProgress)
                        output?.write(data, 0, count)
                    }
                    // Rebuilds the filesystem path that corresponds to the MediaStore
                    // RELATIVE_PATH, so MediaScanner gets a File for the entry just written.
                    val folderName = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                    ).toString() + "/InstagramVideoSaver/"
                    val f = File(folderName + fileName)
                    MediaScanner(
                        context, f, mimeType
                    )
                    output?.flush()
                    output?.close()
                    inputStream.close()
                    if (index == fileNames!!.size - 1) {
                        Log.e("end ", "$index ${fileNames.size}")
                        index = 0
                    }
                    index++
                }
            } else {
                for (file in files) {
                    val url = URL(file.url)
                    Log.e("url", url.toString())
                    val conn = FirebasePerfUrlConnection.instrument(
                        url.openConnection()
                    )
                    conn.connect()
                    conn.contentLength
                    val inputStream: InputStream = BufferedInputStream(
                        FirebasePerfUrlConnection.openStream(url),
                        4096
                    )
                    val name = if (file.type == "video") {
                        fileNames!![index].fName + ".mp4"
                    } else {
                        fileNames!![index].fName + ".jpg"
                    }
                    val sharedPref =
                        SharedPref.getInstance(context)
                    // The folder comes from the "storage_chooser_path" preference, with
                    // Constants.DEFAULT_PATH as the fallback, plus the app's subfolder.
                    val folderPath =
                        sharedPref.getString(
                            "storage_chooser_path",
                            Constants.DEFAULT_PATH
                        ) + "/InstagramVideoSaver/"
                    val folder = File(folderPath)
                    // FileOutputStream cannot create missing directories and fails with
                    // FileNotFoundException. That failure would surface as the "clear the app
                    // data" message, so the folder is created first.
                    if (!folder.exists()) {
                        folder.mkdirs()
                    }
                    val output: OutputStream = FileOutputStream(folderPath + name)
                    val data = ByteArray(4096)
                    while (inputStream.read(data).also { count = it } != -1) {
                        total += count.toLong()
                        val downloadProgress = (total * 100 / totalSize).toInt()
                        publishProgress("" + downloadProgress)
                        output.write(data, 0, count)
                    }
                    val format = if (name.contains(".mp4")) {
                        "video/*"
                    } else {
                        "image/*"
                    }
                    val f = File(folderPath + name)
                    MediaScanner(context, f, format)
                    output.flush()
                    output.close()
                    inputStream.close()
                    if (index == fileNames!!.size - 1) {
                        Log.e("end ", "$index ${fileNames.size}")
                        index = 0
                    }
                    index++
                }
            }
            // onPostExecute treats any string outside its error list as success, so this text
            // reaches the listener with status true.
            return "Download finished"
        } catch (e: Exception) {
            Log.e("TAG", "doInBackground: Multi $e")
            // Exceptions are classified by substrings of their toString, checked in this order.
            // Timeouts and unreachable networks return without a Crashlytics report; every later
            // branch records the exception. An UnknownHostException whose message starts "Unable
            // to resolve host" maps to the network-problem text.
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
            // Anything unmatched, including a null content URI, ends up with the generic message.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e("Error: ", e.toString())
            return "Something went wrong"
        }
    }

    /**
     * Updating progress bar
     */
    override fun onProgressUpdate(vararg progress: String?) {
        // setting progress percentage
        donutProgress!!.progress = progress[0]!!.toFloat()
    }

    /**
     * Reports the download result to the listener and resets the progress bar
     */
    override fun onPostExecute(message: String) {
        Log.e("TAG", "onPostExecute: $message")
        // The branches compare against the exact strings returned by doInBackground, so changing
        // text in either method breaks the match. Every failure branch calls the listener with
        // false and resets the bar, except "Something went wrong", which shows a toast and leaves
        // the bar as it was.
        when (message) {
            "Network Error Please try again" -> {
                downloadStatus!!.finishedMultiple(message, false)
                donutProgress!!.progress =
                    0f
            }
            "Unable to resolve host", "Network problem! Check you network and try again" -> {
                downloadStatus!!.finishedMultiple(message, false)
                donutProgress!!.progress =
                    0f
            }
            "Something went wrong" -> {
                downloadStatus!!.finishedMultiple(message, false)
                Toast.makeText(context, "Error Occur! Please try again", Toast.LENGTH_SHORT)
                    .show()
            }
            "Please clear the app data if this happens again" -> {
                downloadStatus!!.finishedMultiple(message, false)
                donutProgress!!.progress =
                    0f
            }
            else -> {
                // Only on success is the progress view hidden; it is reset to 0 before the
                // listener is told.
                donutProgress!!.progress = 0f
                donutProgress.visibility = View.GONE
                downloadStatus!!.finishedMultiple(message, true)
            }
        }
    }

    /**
     * The listener receives the result text, with status true only in the success branch of
     * onPostExecute.
     */
    interface MultipleFilesDownloadStatus {
        fun finishedMultiple(message: String?, status: Boolean)
    }
}
