package com.melleria.instavideodownloader.services

import android.content.Context
import android.util.Log

import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.melleria.instavideodownloader.utils.Constants
import com.melleria.instavideodownloader.utils.DownloadFile
import com.melleria.instavideodownloader.utils.SharedPref

/**
 * Downloads one shared file: inputs "fileName", "type" ("video" or "image") and "url"; the
 * output "success" holds DownloadFile's message.
 */
class DownLoadFileWorkManager(context: Context, params: WorkerParameters) :
    Worker(context, params), DownloadFile.SingleFileDownloadStatus {

    override fun doWork(): Result {
        val fileName = inputData.getString("fileName")
        val extension = if (inputData.getString("type") == "video") ".mp4" else ".jpg"
        val file = SharedPref.getInstance(applicationContext)
            .getString("storage_chooser_path", Constants.DEFAULT_PATH) +
                Constants.STORAGE_FOLDER_NAME + "/" + fileName + extension
        // DownloadFile runs on AsyncTask's executor; this worker's thread waits for its message.
        val message = DownloadFile(applicationContext, file, this)
            .execute(inputData.getString("url")).get()
        val output = Data.Builder().putString("success", message).build()
        return if (message == "Download finished") Result.success(output) else Result.failure(output)
    }

    override fun finishedSingle(message: String, status: Boolean) {
        Log.e("DownLoadFileWorkManager", "finishedSingle: $message $status")
    }
}
