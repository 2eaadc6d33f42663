/*
 * Base class for the app's Robolectric tests. Before each test it clears the library and app
 * singletons, creates a posts folder and a sheet file, starts HttpsStandIn on them and registers
 * the providers. After each test it stops the server and clears the singletons again. waitUntil
 * drives the main looper while background work finishes, latestToast reads the last toast, and
 * records reads the history table.
 */
package com.melleria.instavideodownloader

import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.android.billingclient.api.BillingClient
import com.melleria.instavideodownloader.database.UserDownloadDB
import com.melleria.instavideodownloader.database.UserDownloads
import com.melleria.instavideodownloader.utils.SharedPref
import com.melleria.instavideodownloader.utils.VolleySingleton
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.HttpsStandIn
import standin.StartApp

/**
 * The host's part for every test: the providers Android creates from the manifest, the HTTPS stand-in
 * with this test's posts folder and sheet, and fresh app singletons (they outlive a test's application).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * TemporaryFolder gives each test fresh files and removes them afterwards.
     */
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Folder that HttpsStandIn serves posts from; tests fill it with writePost.
     */
    lateinit var posts: File
    lateinit var sheet: File
    private lateinit var server: HttpsStandIn

    @Before
    fun startHost() {
        // Cleared first so that objects cached by an earlier test, tied to its application, are
        // not reused.
        resetSingletons()
        posts = temp.newFolder("posts")
        sheet = File(temp.root, "sheet.txt")
        HttpsStandIn.writeSheet(sheet, "1.0", 1, "")
        server = HttpsStandIn.start(posts, sheet)
        StartApp.registerProviders()
    }

    @After
    fun stopHost() {
        server.stop()
        resetSingletons()
    }

    private fun resetSingletons() {
        // These static fields are nulled by reflection, so the next getInstance or getDatabase
        // call builds a fresh object for this test's application.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        UserDownloadDB::class.java.getDeclaredField("Instance").apply { isAccessible = true }.set(null, null)
        VolleySingleton::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        SharedPref::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BillingClient.resetForTest()
    }

    /** Runs the main looper until [done] holds (background threads and the stand-in go on meanwhile). */
    fun waitUntil(what: String, done: () -> Boolean) {
        // Gives up after 20 seconds with a failing assertion.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (!done()) {
            assertTrue("timed out waiting for $what", System.nanoTime() < deadline)
            // Idling runs callbacks posted to the main thread, such as uiThread blocks, Volley
            // response delivery and toasts. The 20 ms sleep lets background threads advance.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more idle runs any work posted while done became true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    /** The stored history records, read off the main thread as Room requires. */
    fun records(): List<UserDownloads> {
        val dao = UserDownloadDB.getDatabase(RuntimeEnvironment.getApplication()).userDownloadDao()
        // The query runs on the common fork-join pool and get waits for it, so the main thread
        // never touches the database.
        return CompletableFuture.supplyAsync { dao.downloadList }.get()
    }
}
