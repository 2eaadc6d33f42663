/*
 * Turns a pasted post link into saved files and a history record. The download button passes the
 * trimmed text to download, which gets a key from postKey and requests the post through
 * ApiConnector. afterResponse then names the files, keeps the record in userDownloads and starts
 * DownloadSingleFile or DownloadMultipleFile. Both downloaders report through finished, which
 * stores that record only on success. shareLink and userDownloads carry state between these steps,
 * so they describe the latest download begun.
 */
package com.melleria.instavideodownloader.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.EditText
import com.github.lzyzsd.circleprogress.DonutProgress
import com.google.android.material.button.MaterialButton
import com.melleria.instavideodownloader.R
import com.melleria.instavideodownloader.database.FileType
import com.melleria.instavideodownloader.database.UserDownloadDB
import com.melleria.instavideodownloader.database.UserDownloads
import com.melleria.instavideodownloader.database.UserInfo
import com.melleria.instavideodownloader.database.UserInfoList
import com.melleria.instavideodownloader.models.Graphql
import com.melleria.instavideodownloader.utils.ApiConnector
import com.melleria.instavideodownloader.utils.Constants
import com.melleria.instavideodownloader.utils.DownloadMultipleFile
import com.melleria.instavideodownloader.utils.DownloadSingleFile
import com.melleria.instavideodownloader.utils.Helpers
import java.text.SimpleDateFormat
import java.util.Date
import org.jetbrains.anko.doAsync

/**
 * The main screen: downloads the post of a pasted link, and logs in for private posts. Names,
 * paths and records follow BackgroundActivity.
 */
class DownloaderActivity : BaseActivity(), DownloadSingleFile.SingleFileDownloadStatus,
    DownloadMultipleFile.MultipleFilesDownloadStatus {

    private lateinit var linkText: EditText
    private lateinit var donutProgress: DonutProgress
    /**
     * The link as typed, kept from download until afterResponse builds the record's UserInfo from
     * it.
     */
    private var shareLink = ""
    /**
     * Set by afterResponse before any download starts and read by finished, which needs it
     * non-null when a download succeeds.
     */
    private var userDownloads: UserDownloads? = null

    companion object {
        /**
         * Request code that onActivityResult matches for the login screen's result.
         */
        private const val LOGIN_REQUEST = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // BaseActivity.onCreate sets downloader_toolbar as the action bar, so the layout comes first.
        setContentView(R.layout.activity_downloader)
        super.onCreate(savedInstanceState)
        linkText = findViewById(R.id.link_text)
        donutProgress = findViewById(R.id.donut_progress)
        findViewById<MaterialButton>(R.id.download_button).setOnClickListener {
            download(linkText.text.toString().trim())
        }
        findViewById<MaterialButton>(R.id.login_button).setOnClickListener {
            startActivityForResult(Intent(this, InstaWebviewActivity::class.java), LOGIN_REQUEST)
        }
    }

    /**
     * BackgroundActivity's link rules: a post, tv or reel link whose key, its fifth part, has 11
     * characters.
     */
    private fun postKey(link: String): String? {
        val prefixes = listOf(
            "https://www.instagram.com/p/",
            "https://www.instagram.com/tv/",
            "https://www.instagram.com/reel/"
        )
        // Only these three prefixes pass, so a stories link, an http link or one without www
        // returns null.
        if (prefixes.none { link.startsWith(it) }) return null
        // Split on '/', an accepted link gives the scheme, an empty part, the host, the kind and
        // then the key at index 4. Text after the key's own slash, such as a query, is ignored,
        // but a query glued to the key makes it longer than 11 characters and rejects the link.
        return link.split("/").getOrNull(4)?.takeIf { it.length == 11 }
    }

    private fun download(link: String) {
        // The key is checked before the network, so a malformed link gets 'invalid url' even when
        // offline.
        val key = postKey(link)
        if (key == null) {
            Helpers.toast("invalid url", this)
            return
        }
        if (!Helpers.isInternetAvailable(this)) {
            Helpers.toast("No Internet Connection found", this)
            return
        }
        shareLink = link
        // Every kind of link is fetched through the p form of its key, so a tv or reel key goes to
        // the same request as a post key.
        val url = "https://www.instagram.com/p/$key/?__a=1"
        ApiConnector.getResponse(url, this, preferences!!, object : Helpers.Companion.ResponseResult {
            override fun result(graphQl: Graphql) {
                afterResponse(graphQl)
            }

            override fun error(error: String) {
                // Error text naming NoConnectionError or TimeoutError counts as a network failure.
                // Every other error, including a private post requested before login, gets the
                // not-found message.
                val message = if (error.contains("NoConnectionError") || error.contains("TimeoutError"))
                    "Network Error Please try again"
                else
                    "Post not found. Check the link, or log in for a private post."
                Helpers.toast(message, this@DownloaderActivity)
            }
        })
    }

    private fun afterResponse(graphQl: Graphql) {
        val media = graphQl.shortcodeMedia
        // An empty edges list gives an empty caption instead of an index error.
        val caption = if (media.edgeMediaToCaption.edges.isNotEmpty())
            media.edgeMediaToCaption.edges[0].node.text
        else
            ""
        val userInfo = UserInfo(media.owner.username, caption, shareLink, media.owner.profilePicUrl)
        // The base name is the owner plus the first five characters of the reversed media id. For
        // owner alice and id 1234567890, the reversal is 0987654321 and the name is alice_09876.
        // The id needs at least five characters, or substring throws.
        val name = media.owner.username + "_" + media.id.reversed().substring(0, 5)
        val timeStamp = SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(Date())
        // The progress view is shown before either downloader starts, and both receive it.
        donutProgress.visibility = View.VISIBLE
        when (media.typename) {
            "GraphImage", "GraphVideo" -> {
                // GraphVideo downloads videoUrl as a video and GraphImage downloads displayUrl as
                // an image. The type also picks the extension, so the record's path ends in .mp4
                // or .jpg.
                val type = if (media.typename == "GraphVideo") "video" else "image"
                val url = if (type == "video") media.videoUrl else media.displayUrl
                // A single file has a null carouselList, and its fileLocation is the folder plus
                // the name plus the extension.
                userDownloads = UserDownloads(
                    name, timeStamp, null, media.typename, folder() + name + extension(type), userInfo
                )
                DownloadSingleFile(this, name, type, donutProgress, this).execute(url)
            }
            "GraphSidecar" -> {
                val links = ArrayList<FileType>()
                val infoList = ArrayList<UserInfoList>()
                // Each child is named from its own id plus its one-based position, so the first
                // child ends in _1. Its URL goes into links at the same index as its entry in
                // infoList, which also stores i.
                media.edgeSidecarToChildren.edges.forEachIndexed { i, edge ->
                    val childName =
                        media.owner.username + "_" + edge.node.id.reversed().substring(0, 5) + "_" + (i + 1)
                    val type = if (edge.node.isVideo) "video" else "image"
                    links.add(FileType(if (edge.node.isVideo) edge.node.videoUrl else edge.node.displayUrl, type))
                    infoList.add(UserInfoList(childName, folder() + childName + extension(type), folder(), type, i))
                }
                // The carousel's record takes the first child's name and path, so edges must hold
                // at least one child or infoList[0] throws.
                userDownloads = UserDownloads(
                    infoList[0].fName, timeStamp, infoList, "GraphSidecar", infoList[0].fLocation, userInfo
                )
                DownloadMultipleFile(this, infoList, donutProgress, this).execute(links)
            }
        }
    }

    /**
     * Any type but 'video' gets .jpg.
     */
    private fun extension(type: String) = if (type == "video") ".mp4" else ".jpg"

    /**
     * The folder ends in a slash, so a name and an extension are appended directly.
     */
    private fun folder(): String {
        // -- Android 11 Changes --
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .toString() + "/InstagramVideoSaver/"
        } else {
            preferences!!.getString("storage_chooser_path", Constants.DEFAULT_PATH) + "/InstagramVideoSaver/"
        }
    }

    override fun finishedSingle(message: String?, status: Boolean) = finished(message, status)

    override fun finishedMultiple(message: String?, status: Boolean) = finished(message, status)

    /**
     * Both download kinds end here. On success the record is stored and a success toast shown. On
     * failure nothing is stored and the download's message is shown, or a generic one when the
     * message is null.
     */
    private fun finished(message: String?, status: Boolean) {
        if (status) {
            // The record is read into a local before the background thread starts, so the insert
            // uses it as it stood when the download ended. doAsync is needed because Room by
            // default rejects database access on the main thread.
            val record = userDownloads!!
            val dao = UserDownloadDB.getDatabase(this).userDownloadDao()
            doAsync { dao.insert(record) }
            Helpers.toast("Download Successful", this)
        } else {
            Helpers.toast(message ?: "Something went wrong", this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 1 with a true success extra counts as a login. RESULT_OK is -1 and
        // would not match, and a cancelled login shows nothing.
        if (requestCode == LOGIN_REQUEST && resultCode == 1 && data?.getBooleanExtra("success", false) == true) {
            Helpers.toast("Logged in: private posts can be downloaded now", this)
        }
    }
}
