/*
 * End-to-end tests of the main screen against posts served by HttpsStandIn. Each test writes posts
 * into the posts folder, types a link and clicks download as a user would, then waits on the
 * records table or the latest toast. The tests check file names, record fields and saved bytes,
 * the messages for bad links and unknown posts, and the login flow that makes a private post
 * downloadable.
 */
package com.melleria.instavideodownloader

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import com.melleria.instavideodownloader.activities.DownloaderActivity
import com.melleria.instavideodownloader.activities.InstaWebviewActivity
import com.melleria.instavideodownloader.database.UserInfo
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.HttpsStandIn

class DownloadTest : AppTest() {
    /**
     * Generated byte patterns of different lengths, so saved files can be compared byte for byte
     * and a photo can never match a video.
     */
    private val photo = ByteArray(9000) { (it * 7).toByte() }
    private val video = ByteArray(12000) { (it * 13).toByte() }
    private lateinit var main: DownloaderActivity

    @Before
    fun openMainScreen() {
        // setup runs the activity through create, start and resume.
        main = Robolectric.buildActivity(DownloaderActivity::class.java).setup().get()
    }

    /**
     * Follows the user's path: set the link text, then click download.
     */
    private fun download(link: String) {
        main.findViewById<EditText>(R.id.link_text).setText(link)
        main.findViewById<View>(R.id.download_button).performClick()
    }

    @Test
    fun photoAndCarouselAreSavedWithTheirRecords() {
        HttpsStandIn.writePost(posts, "PHOTO123456", "alice", "1234567890", "sunset", false, "1.jpg" to photo)
        HttpsStandIn.writePost(posts, "CAROUSEL123", "bob", "9876543210", "", false, "1.jpg" to photo, "2.mp4" to video)
        download("https://www.instagram.com/p/PHOTO123456/")
        // The second download starts only after the first record exists.
        waitUntil("the photo's record") { records().size == 1 }
        // Text after the key's slash does not change the key, so this link still downloads the
        // carousel.
        download("https://www.instagram.com/p/CAROUSEL123/?igshid=x")
        waitUntil("the carousel's record") { records().size == 2 }

        val byName = records().associateBy { it.downloadedFile }
        // alice_09876 comes from post id 1234567890: reversed it is 0987654321, and its first five
        // characters follow the owner's name.
        val single = byName.getValue("alice_09876")
        assertEquals("GraphImage", single.responseType)
        val pic = "https://www.instagram.com/media/PHOTO123456/1.jpg"
        assertEquals(UserInfo("alice", "sunset", "https://www.instagram.com/p/PHOTO123456/", pic), single.userInfo)
        assertArrayEquals(photo, File(single.fileLocation).readBytes())

        // A carousel record is filed under its first child's name, ending in _1, and its
        // fileLocation is that child's path.
        val carousel = byName.getValue("bob_10123_1")
        assertEquals("GraphSidecar", carousel.responseType)
        val children = carousel.carouselList!!
        assertEquals(listOf("bob_10123_1" to "image", "bob_20123_2" to "video"), children.map { it.fName to it.type })
        assertEquals(carousel.fileLocation, children[0].fLocation)
        assertArrayEquals(photo, File(children[0].fLocation).readBytes())
        assertArrayEquals(video, File(children[1].fLocation).readBytes())
    }

    @Test
    fun wrongLinkAndUnknownPostGetTheirMessages() {
        download("https://www.instagram.com/stories/alice/")
        // The toast appears without waiting, because the link is rejected before any request.
        assertEquals("invalid url", latestToast())
        download("https://www.instagram.com/p/UNKNOWN1234/")
        waitUntil("the not-found message") { latestToast()!!.startsWith("Post not found") }
        // A failed lookup stores no record.
        assertTrue(records().isEmpty())
    }

    @Test
    fun privatePostFailsBeforeLoginAndDownloadsAfter() {
        HttpsStandIn.writePost(posts, "PRIVATE1234", "carol", "5555566666", "", true, "1.jpg" to photo)
        download("https://www.instagram.com/p/PRIVATE1234/")
        // the login page is no post: the caller hears of it, and the message tells of logging in
        waitUntil("the failure message") { latestToast()?.startsWith("Post not found") == true }

        main.findViewById<View>(R.id.login_button).performClick()
        // The intent that the login button started for a result is taken from the shadow and used
        // to build the login screen.
        val login = shadowOf(main).nextStartedActivityForResult
        val web = Robolectric.buildActivity(InstaWebviewActivity::class.java, login.intent).setup().get()
        val webView = web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // a navigation before the site sets any cookie keeps the login page open
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://www.instagram.com/accounts/login/")
        assertFalse(web.isFinishing)
        // Once the site has set a session cookie, the next navigation finishes the login screen.
        CookieManager.getInstance().setCookie("https://www.instagram.com", "sessionid=s3cret")
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://www.instagram.com/")
        assertTrue(web.isFinishing)
        // The login screen's result code and intent reach the main screen as they would when the
        // user returns to it.
        shadowOf(main).receiveResult(login.intent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        assertTrue(latestToast()!!.startsWith("Logged in"))

        // The same link now downloads, and the saved file holds the photo's bytes.
        download("https://www.instagram.com/p/PRIVATE1234/")
        waitUntil("the private post's record") { records().size == 1 }
        assertArrayEquals(photo, File(records()[0].fileLocation).readBytes())
    }
}
