/*
 * Takes a link shared as plain text, checks it is a post, tv or reel link, and pulls out the
 * shortcode that follows the path prefix. It then fetches the post's JSON and turns it into
 * download work. Control runs onStart → getUserShareLink → checkLink → getUrlType → response
 * callback → afterResponse → typeVideo, typeImage or typeSidecar → insertDb → downloader → enqueue
 * and storeRecord. Its fields carry state between these steps: checkLink sets key, the type
 * methods fill the link fields and records, and insertDb and downloader read them later. A
 * WorkManager job is queued for each file, and its result is shown as a toast.
 */
package com.melleria.instavideodownloader.activities

import android.content.Intent
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.melleria.instavideodownloader.database.FileType
import com.melleria.instavideodownloader.database.UserDownloadDB
import com.melleria.instavideodownloader.database.UserDownloads
import com.melleria.instavideodownloader.database.UserInfo
import com.melleria.instavideodownloader.database.UserInfoList
import com.melleria.instavideodownloader.models.Graphql
import com.melleria.instavideodownloader.services.DownLoadFileWorkManager
import com.melleria.instavideodownloader.utils.ApiConnector
import com.melleria.instavideodownloader.utils.Constants
import com.melleria.instavideodownloader.utils.Helpers
import com.melleria.instavideodownloader.utils.SharedPref
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class BackgroundActivity : AppCompatActivity() {
    /**
     * Media URL of a single video or image post, set by typeVideo or typeImage. insertDb checks it
     * for ".mp4" to choose "video" or "image", and downloader passes it to enqueue.
     */
    var singleDownloadLinks = ""
    private var shareLink: String? = null
    /**
     * One entry per carousel child. downloader pairs entry i with userInfoList[i] by index.
     */
    private val multiDownloadLinks = ArrayList<FileType>()
    private val userInfoList = ArrayList<UserInfoList>()
    /**
     * Path segment after the /p/, /tv/ or /reel/ prefix, set by checkLink as a side effect. It is
     * kept even when its length check fails.
     */
    private var key: String? = null
    private lateinit var mDb: UserDownloadDB
    private lateinit var pref: SharedPref
    /**
     * Record for a single video or image post; typeImage writes here too. storeRecord saves it
     * after the download is queued.
     */
    private var userDownloadsVideo: UserDownloads? = null
    private var userDownloadsSlideCar: UserDownloads? = null
    /**
     * Nullable and set in initDB; while null, enqueue neither queues work nor observes it.
     */
    private var workManager: WorkManager? = null


    companion object{
        private val TAG = "BackgroundActivity"


    }
    /**
     * Must run before getUserShareLink, which reads pref and may reach mDb and workManager; the
     * lateinit fields throw if read earlier. The !! throws if getDatabase returns null.
     */
    private fun initDB() {
        mDb = UserDownloadDB.getDatabase(this)!!
        pref = SharedPref.getInstance(this)
        workManager = WorkManager.getInstance(this)
    }

    /**
     * The activity calls finish() right after asking for the fetch, so the database and worker
     * steps that follow the response run on background threads and callbacks.
     */
    override fun onStart() {
        super.onStart()
        initDB()
        getUserShareLink()
        Toast.makeText(this, "Hello there !!!",Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Acts only on ACTION_SEND with type "text/plain"; other intents do nothing. A missing
     * EXTRA_TEXT or stored "currUrl" makes the !! throw, which the catch below logs.
     */
    private fun getUserShareLink() {
        val action = intent.action
        val type = intent.type
        try {
            if (Intent.ACTION_SEND == action && type != null) {
                if ("text/plain" == type) {
                    val receivedUrl = intent.getStringExtra(Intent.EXTRA_TEXT)!!
                    // "currUrl" holds the last shared link so that sharing the same link again
                    // does nothing. It is stored before validation, so a repeated invalid link is
                    // also ignored; a failed fetch clears it, so the link can be shared again.
                    val currReceivedUrl = pref.getString("currUrl")!!

                    // Both this branch and the next do the same thing: store the link, validate it
                    // and fetch it. The only difference is the condition that leads to them:
                    // nothing stored yet, or a stored link that differs from the new one.
                    if (currReceivedUrl.isEmpty()) {
                        Log.e(TAG, "getUserShareLink: ok")
                        pref.putString("currUrl", receivedUrl)
                        if (checkLink(receivedUrl)) {
                            shareLink = receivedUrl
                            getUrlType()
                        } else {
                            Helpers.toast("invalid url", this)
                        }
                    } else if (pref.getString("currUrl") != receivedUrl) {
                        pref.putString("currUrl", receivedUrl)
                        if (checkLink(receivedUrl)) {
                            shareLink = receivedUrl
                            getUrlType()
                        } else {
                            Helpers.toast("invalid url", this)
                        }
                    } else {
                        Log.e(TAG, "getUserShareLink: same Link")
                    }

                }
            }
        } catch (e: Exception) {
            // Logs any failure from reading the intent, the preferences or the validation, so a
            // bad share fails quietly.
            Log.e("TAG", "getUserLink: $e")
        }
    }

    private fun getUrlType() {
        when (key?.length) {
            11 -> {
                val urls = "https://www.instagram.com/p/" + key.toString() + "/?__a=1"
                ApiConnector.getResponse(urls, this, pref, object : Helpers.Companion.ResponseResult {
                    override fun result(graphQl: Graphql) {
                        afterResponse(graphQl)
                    }

                    override fun error(error: String) {
                        pref.putString("currUrl", "")
                    }
                })
                // This toast is shown once getResponse returns, not when the response arrives.
                Toast.makeText(this, "Fetching", Toast.LENGTH_SHORT).show()
            }
            else -> {

            }
        }
    }

    private fun checkLink(requestedLink: String): Boolean {
        try {
            val cutText = requestedLink.substring(startIndex = 0, endIndex = 28)
            val cutText2 = requestedLink.substring(startIndex = 0, endIndex = 29)
            val cutTxt3 = requestedLink.substring(0, 31)
            if (cutText.contains("https://www.instagram.com/p/") ||
                cutText2.contains("https://www.instagram.com/tv/") ||
                cutTxt3.contains("https://www.instagram.com/reel/")
            ) {
                val requestedParts = requestedLink.split("/")
                key = requestedParts[4]
                return key!!.length == 11 || key!!.length == 39
            }
        } catch (e: Exception) {
            if (e.toString().contains("java.lang.StringIndexOutOfBoundsException")) {
            }
            return false
        }
        return false
    }

    /**
     * Any typename other than these three is ignored, and nothing is downloaded.
     */
    private fun afterResponse(graphQl: Graphql) {
        when (graphQl.shortcodeMedia.typename) {
            "GraphSidecar" -> typeSidecar(graphQl)
            "GraphImage" -> typeImage(graphQl)
            "GraphVideo" -> typeVideo(graphQl)
        }
    }

    /**
     * The caption is the first caption edge's text, or "" when there are no edges. The file name
     * is the username, "_" and the first five characters of the reversed id. For example, id
     * "12345678" reverses to "87654321", giving "user_87654". An id shorter than five characters
     * makes substring throw.
     */
    private fun typeVideo(graphQl: Graphql) {
        val id = graphQl.shortcodeMedia.id
        val owner = graphQl.shortcodeMedia.owner
        val profileName = graphQl.shortcodeMedia.owner.username
        val caption = if (graphQl.shortcodeMedia.edgeMediaToCaption.edges.size > 0)
            graphQl.shortcodeMedia.edgeMediaToCaption.edges[0].node.text
        else
            ""
        shareLink?.let {
            val userInfo =
                UserInfo(profileName, caption, it, owner.profilePicUrl)
            val fileName = owner.username + "_" + id.reversed().substring(0, 5)
            // On Android 11 and above, the public Downloads folder replaces the stored storage
            // path. Below that, the folder and file name are appended to the stored path. Example
            // result: ".../Download/InstagramVideoSaver/user_87654.mp4".
            var fPath = pref.getString("storage_chooser_path", Constants.DEFAULT_PATH)

            // -- Android 11 Changes --
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                fPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .toString() + "/InstagramVideoSaver/" + fileName + ".mp4"
            } else {
                fPath += "/InstagramVideoSaver/" + fileName + ".mp4"
            }

            userDownloadsVideo =
                UserDownloads(fileName, getTimeStamp(), null, "GraphVideo", fPath, userInfo)

            // Must be set before insertDb, which reads it on the background thread to pick urlType
            // and later hands it to enqueue.
            singleDownloadLinks = graphQl.shortcodeMedia.videoUrl
            insertDb(fileName, "GraphVideo")

        } ?: Toast.makeText(this, "Please try again", Toast.LENGTH_SHORT).show()
    }

    /**
     * Formats the current time as dot-separated year.month.day.hour.minute.second, using the
     * default locale and time zone.
     */
    private fun getTimeStamp(): String {
        val sdfDefault = SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
        return sdfDefault.format(Date())
    }

    /**
     * The three DAO queries run on a background thread; the decision is made on the UI thread
     * using their results. The existence check is keyed by fileName alone. For GraphSidecar,
     * urlType is unused because downloader takes each child's own type.
     */
    private fun insertDb(fileName: String, type: String) {
        doAsync {
            val findAll = mDb.userDownloadDao().downloadList
            val findName = mDb.userDownloadDao().findName(fileName)
            val hasItem = mDb.userDownloadDao().hasItem(fileName)
            // For sidecars, singleDownloadLinks still holds whatever an earlier single post left
            // there, or "".
            var urlType = if (singleDownloadLinks.contains(".mp4")) "video" else "image"

            uiThread {
                try {
                    // With an empty table, no duplicate check is made and the download starts at
                    // once with a "Downloading" toast.
                    if (findAll.isEmpty()) {
                        Log.e("try", "ifff")
                        downloader(type, fileName, urlType)
                        Helpers.toast("Downloading", applicationContext)
                    } else {
                        try {
                            // A null result from hasItem counts as "not stored", the same as
                            // false.
                            if (hasItem != true) {
                                downloader(type, fileName, urlType)
                            } else {
                                // With an empty downloadedFile nothing happens. If the file is
                                // missing from disk, it is downloaded again.
                                if (findName.downloadedFile.equals("")) {
                                } else if (File(findName.fileLocation).exists()) {
                                    fileAlreadyDownloaded(findName)
                                } else {
                                    Log.e(TAG, "insertDb: else")
                                    downloader(type, fileName, urlType)
                                }
                            }

                        } catch (e: java.lang.Exception) {
                            Log.e("DownloaderActivity", e.toString())
                        }
                    }
                } catch (e: Exception) {
                    Log.e("error", e.toString())
                }
            }
        }
    }


    /**
     * Works like typeVideo, but uses displayUrl and a ".jpg" name, and stores its record in
     * userDownloadsVideo, which downloader saves for both single types.
     */
    private fun typeImage(graphQl: Graphql) {
        val id = graphQl.shortcodeMedia.id
        val owner = graphQl.shortcodeMedia.owner
        val profileName = graphQl.shortcodeMedia.owner.username
        val caption = if (graphQl.shortcodeMedia.edgeMediaToCaption.edges.size > 0)
            graphQl.shortcodeMedia.edgeMediaToCaption.edges[0].node.text
        else
            ""
        shareLink?.let {
            val userInfo =
                UserInfo(profileName, caption, it, owner.profilePicUrl)
            val fileName = owner.username + "_" + id.reversed().substring(0, 5)
            var fPath = pref.getString("storage_chooser_path", Constants.DEFAULT_PATH)

            // -- Android 11 Changes --
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                fPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .toString() + "/InstagramVideoSaver/" + fileName + ".jpg"
            } else {
                fPath += "/InstagramVideoSaver/" + fileName + ".jpg"
            }

            Log.e(TAG, "typeImage: Image Type $fPath")
            userDownloadsVideo =
                UserDownloads(fileName, getTimeStamp(), null, "GraphImage", fPath, userInfo)
            singleDownloadLinks = graphQl.shortcodeMedia.displayUrl
            insertDb(fileName, "GraphImage")

        } ?: Toast.makeText(this, "Please try again", Toast.LENGTH_SHORT).show()
    }


    /**
     * Builds one name per child: username, "_", the first five characters of the reversed child
     * id, then "_" and the 1-based index. For example, child 0 with id "98765" becomes
     * "user_56789_1". Here fPath is a folder ending in "/". If there are no children,
     * userInfoList[0] below throws.
     */
    private fun typeSidecar(graphQl: Graphql) {
        Log.e("id", graphQl.shortcodeMedia.id)
        val owner = graphQl.shortcodeMedia.owner
        val multiMedFilesSize = graphQl.shortcodeMedia.edgeSidecarToChildren.edges.size
        val multiMedia = graphQl.shortcodeMedia.edgeSidecarToChildren.edges
        val profileName = graphQl.shortcodeMedia.owner.username
        val caption = if (graphQl.shortcodeMedia.edgeMediaToCaption.edges.size > 0)
            graphQl.shortcodeMedia.edgeMediaToCaption.edges[0].node.text
        else
            ""

        shareLink?.let {
            val userInfo =
                UserInfo(profileName, caption, it, owner.profilePicUrl)
            var fPath = pref.getString("storage_chooser_path", Constants.DEFAULT_PATH)

            // -- Android 11 Changes --
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                fPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .toString() + "/InstagramVideoSaver/"
            } else {
                fPath += "/InstagramVideoSaver/"
            }

            var fileName: String
            // Cleared so a new carousel does not keep entries from the last one; each entry's
            // position field is its index i.
            userInfoList.clear()

            for (i in 0 until multiMedFilesSize) {
                fileName = owner.username + "_" + multiMedia[i].node.id.reversed().substring(
                    0,
                    5
                ) + "_" + (i + 1)
                val urlType: String
                val file: FileType
                val fileLocation: String

                if (multiMedia[i].node.isVideo) {
                    urlType = "video"
                    fileLocation = fPath + fileName + ".mp4"
                    file = FileType(multiMedia[i].node.videoUrl, urlType)
                } else {
                    urlType = "image"
                    fileLocation = fPath + fileName + ".jpg"
                    file = FileType(multiMedia[i].node.displayUrl, urlType)
                }
                multiDownloadLinks.add(file)
                val urlInfo = UserInfoList(fileName, fileLocation, fPath, urlType, i)
                userInfoList.add(urlInfo)
            }

            // The whole carousel is one record, named after its first child and located at that
            // child's path, with every child listed in userInfoList.
            userDownloadsSlideCar = UserDownloads(
                userInfoList[0].fName,
                getTimeStamp(),
                userInfoList,
                "GraphSidecar",
                userInfoList[0].fLocation,
                userInfo
            )
            // The duplicate check in insertDb uses the first child's name, so it covers the
            // carousel as a whole.
            insertDb(userInfoList[0].fName, "GraphSidecar")
            Log.e("filename", userInfoList[0].fName)
        }
            ?: Toast.makeText(this, "Please try again", Toast.LENGTH_SHORT).show()

    }

    fun downloader(type: String, fileName: String, urlType: String) {
        // A single video or image post is one worker; a carousel is one worker per child, each
        // with its own name and type. The record is stored once its downloads are enqueued.
        if (type == "GraphVideo" || type == "GraphImage") {
            Log.e(TAG, "downloader: My url " + singleDownloadLinks)
            enqueue(fileName, urlType, singleDownloadLinks)
            storeRecord(userDownloadsVideo)
        } else if (type == "GraphSidecar") {
            // Walks multiDownloadLinks and takes each name from userInfoList at the same index.
            for (i in multiDownloadLinks.indices) {
                enqueue(userInfoList[i].fName, multiDownloadLinks[i].type, multiDownloadLinks[i].url)
            }
            storeRecord(userDownloadsSlideCar)
        }
    }

    /**
     * A null record is skipped; otherwise the insert runs on a background thread.
     */
    private fun storeRecord(record: UserDownloads?) {
        record?.let { doAsync { mDb.userDownloadDao().insert(it) } }
    }

    /**
     * Passes the name, the "video" or "image" type, and the URL to the worker under the keys
     * "fileName", "type" and "url". The CONNECTED constraint holds the work until a network is
     * available.
     */
    private fun enqueue(fileName: String, urlType: String, url: String) {
        val data = Data.Builder()
        data.putString("fileName", fileName)
        data.putString("type", urlType)
        data.putString("url", url)

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val workRequest = OneTimeWorkRequest.Builder(DownLoadFileWorkManager::class.java)
            .setInputData(data.build())
            .setConstraints(constraints)
            .build()

        workManager?.enqueue(workRequest)
        // The activity is gone by the time the work ends, so the observer outlives it and removes
        // itself once the work reaches a terminal state (SUCCEEDED, FAILED or CANCELLED).
        val workInfo = workManager?.getWorkInfoByIdLiveData(workRequest.id)
        workInfo?.observeForever(object : Observer<WorkInfo> {
            override fun onChanged(it: WorkInfo?) {
                if (it != null && it.state != WorkInfo.State.RUNNING && it.state.isFinished) {
                    workInfo.removeObserver(this)
                    // On success, shows "Download Successful". Otherwise, shows the worker's
                    // "success" output string, or "Download failed" when that string is absent.
                    Helpers.toast(if (it.state == WorkInfo.State.SUCCEEDED) "Download Successful"
                        else it.outputData.getString("success") ?: "Download failed", applicationContext)
                }
            }
        })
    }

    /**
     * The name argument is unused; the only effect is the toast.
     */
    fun fileAlreadyDownloaded(name: UserDownloads) {
        Helpers.toast("File already downloaded", this)
    }

}
