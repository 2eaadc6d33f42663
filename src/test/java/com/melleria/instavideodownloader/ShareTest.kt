/*
 * Shares Instagram links into BackgroundActivity and follows them through to downloaded files and
 * history records. Each test writes a post under posts for the HTTPS server to answer with, then
 * shares a link. It then waits until the WorkManager jobs tagged with the worker's class name are
 * finished and the records hold one entry. connectNetwork runs first, so the download work's
 * network constraint is met.
 */
package com.melleria.instavideodownloader

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.WorkManager
import com.melleria.instavideodownloader.activities.BackgroundActivity
import com.melleria.instavideodownloader.services.DownLoadFileWorkManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import standin.HttpsStandIn

class ShareTest : AppTest() {
    /**
     * Fixed, distinct byte patterns, so reading a file back proves which media it holds.
     */
    private val photo = ByteArray(9000) { (it * 7).toByte() }
    private val video = ByteArray(12000) { (it * 13).toByte() }

    /** The host's part of a connected network: WorkManager's CONNECTED constraint wants it validated. */
    @Before
    fun connectNetwork() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are set on the active network, so they belong to the network that
        // ConnectivityManager reports.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Shares [text] into the app; the activity finishes itself in onStart, and Android then destroys it. */
    private fun share(text: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // Driving the activity through to destroy shows that the download still completes once the
        // activity is gone.
        Robolectric.buildActivity(BackgroundActivity::class.java, intent).setup().pause().stop().destroy()
    }

    /**
     * isFinished is true for succeeded, failed and cancelled work, so a failure still ends the
     * wait; the record and file assertions catch it.
     */
    private fun finishedDownloads() = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        .getWorkInfosByTag(DownLoadFileWorkManager::class.java.name).get().count { it.state.isFinished }

    @Test
    fun sharedPhotoLinkEndsInTheFileAndOneRecord() {
        // The expected name alice_09876 is the username plus the id's last five digits reversed:
        // 67890 becomes 09876.
        HttpsStandIn.writePost(posts, "PHOTO123456", "alice", "1234567890", "sunset", false, "1.jpg" to photo)
        share("https://www.instagram.com/p/PHOTO123456/?igshid=abc")
        waitUntil("the shared download") { finishedDownloads() == 1 && records().size == 1 }
        waitUntil("the success message") { ShadowToast.showedToast("Download Successful") }
        val record = records().single()
        assertArrayEquals(photo, File(record.fileLocation).readBytes())
        assertEquals("alice_09876", record.downloadedFile)
        assertEquals("GraphImage", record.responseType)
        // The stored link is the shared text exactly as given, query string included.
        assertEquals("https://www.instagram.com/p/PHOTO123456/?igshid=abc", record.userInfo.instaLink)
    }

    @Test
    fun sharedCarouselEndsInOneFilePerChild() {
        // Two media files make a carousel. Each child id is the post id with 1 or 2 appended,
        // giving 98765432101 and 98765432102.
        HttpsStandIn.writePost(posts, "CAROUSEL123", "bob", "9876543210", "", false, "1.jpg" to photo, "2.mp4" to video)
        share("https://www.instagram.com/p/CAROUSEL123/")
        // There is one work item per child but a single record for the whole post.
        waitUntil("the carousel's downloads") { finishedDownloads() == 2 && records().size == 1 }
        val children = records().single().carouselList!!
        // Each child name follows the same rule using its own id (32101 reversed is 10123),
        // followed by the child's index.
        assertEquals(listOf("bob_10123_1", "bob_20123_2"), children.map { it.fName })
        assertArrayEquals(photo, File(children[0].fLocation).readBytes())
        assertArrayEquals(video, File(children[1].fLocation).readBytes())
    }

    @Test
    fun sameLinkTwiceInARowIsIgnoredTheSecondTime() {
        HttpsStandIn.writePost(posts, "PHOTO123456", "alice", "1234567890", "", false, "1.jpg" to photo)
        share("https://www.instagram.com/p/PHOTO123456/")
        waitUntil("the shared download") { finishedDownloads() == 1 && records().size == 1 }
        // The toast history is cleared, so the next check only sees toasts from the repeated
        // share.
        ShadowToast.reset()
        share("https://www.instagram.com/p/PHOTO123456/")
        // An identical link shared right after the first is dropped before any fetch, so no
        // "Fetching" toast appears.
        assertFalse(ShadowToast.showedToast("Fetching"))
        // another link to the same post is fetched again, and the saved file is found
        share("https://www.instagram.com/reel/PHOTO123456/")
        assertTrue(ShadowToast.showedToast("Fetching"))
        waitUntil("the already-downloaded message") { ShadowToast.showedToast("File already downloaded") }
        // The reel link is fetched, but the post is neither downloaded nor recorded a second time.
        assertEquals(1 to 1, finishedDownloads() to records().size)
    }

    @Test
    fun linkThatIsNotAPostShowsInvalidUrl() {
        // The toast is checked without waiting, so a link that is not a post path is rejected
        // during the share itself.
        share("https://www.instagram.com/explore/tags/cats/")
        assertTrue(ShadowToast.showedToast("invalid url"))
    }
}
