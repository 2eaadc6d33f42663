/*
 * Drives the download history screen under Robolectric. openHistory inserts three records (a
 * photo, a video and a carousel) through the database DAO off the main thread and writes a small
 * file for each under the public Downloads folder. It then starts HistoryActivity and lays its
 * RecyclerView out at a fixed size so every row has a bound view holder. The tests click rows and
 * the options menu, then read the intents that the shadows recorded to check row order, the
 * viewer's extras, the shared link and the delete. A last test starts VideoImageActivity directly
 * for each media type.
 */
package com.melleria.instavideodownloader

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.github.chrisbanes.photoview.PhotoView
import com.melleria.instavideodownloader.activities.HistoryActivity
import com.melleria.instavideodownloader.activities.VideoImageActivity
import com.melleria.instavideodownloader.database.UserDownloadDB
import com.melleria.instavideodownloader.database.UserDownloads
import com.melleria.instavideodownloader.database.UserInfo
import com.melleria.instavideodownloader.database.UserInfoList
import com.melleria.instavideodownloader.utils.CustomViewPager
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HistoryTest : AppTest() {
    /**
     * Records point into this folder and the assertions build their expected paths from it, so
     * file() and the expected paths must use the same folder.
     */
    private val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "InstagramVideoSaver")
    /**
     * Lazy, so the database is opened on first use from within a test.
     */
    private val dao by lazy { UserDownloadDB.getDatabase(RuntimeEnvironment.getApplication()).userDownloadDao() }

    /**
     * Runs block on a new single-thread executor and waits for its result, so DAO calls run off
     * the Robolectric main thread; get() rethrows any failure wrapped in an ExecutionException.
     */
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /**
     * Creates the folder if needed and writes three bytes, so each path given to a record names a
     * real, non-empty file; an existing file is overwritten.
     */
    private fun file(name: String) = File(folder, name).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }

    private fun record(name: String, time: String, type: String, children: List<UserInfoList>? = null) = UserDownloads(
        name, time, children, type, file(if (type == "GraphVideo") "$name.mp4" else "$name.jpg").path,
        UserInfo(name.substringBefore('_'), "caption of $name", "https://www.instagram.com/p/$name/", "https://www.instagram.com/profile.png")
    )

    /** A photo, a video and a carousel of a photo and a video, stored as the downloads store them. */
    private fun openHistory(): Pair<HistoryActivity, RecyclerView> {
        // The carousel children have files of their own, one photo and one video, and the carousel
        // test pages between them.
        val children = listOf(
            UserInfoList("carol_54321_1", file("carol_54321_1.jpg").path, folder.path + "/", "image", 0),
            UserInfoList("carol_65432_2", file("carol_65432_2.mp4").path, folder.path + "/", "video", 1)
        )
        // All three inserts run in one background task. Each record's time is a day later than the
        // one before, and the list test expects the reverse order, with carol first.
        offMain {
            dao.insert(record("alice_09876", "2026.01.01.10.00.00", "GraphImage"))
            dao.insert(record("bob_12345", "2026.01.02.10.00.00", "GraphVideo"))
            dao.insert(record("carol_54321_1", "2026.01.03.10.00.00", "GraphSidecar", children))
        }
        // setup() runs the activity through create, start, resume and visible.
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.history_recycler)
        // The row count is polled rather than read once, because the rows may arrive after setup
        // returns.
        waitUntil("history rows") { list.adapter!!.itemCount == 3 }
        // Without a layout pass the RecyclerView binds no view holders, and row() would hit a
        // null.
        layOut(list)
        return activity to list!!
    }

    private fun layOut(view: View) {
        // 1080 by 5000 pixels with EXACTLY is tall enough for all three history rows, and both
        // option rows, to be bound at once.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 5000)
    }

    /**
     * Throws a NullPointerException when position i has no bound holder, for example when the list
     * was never laid out.
     */
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun listsDownloadsNewestFirstAndOpensEachKind() {
        val (activity, list) = openHistory()
        // Newest first: carol's record has the latest time, so it is at position 0, then bob at 1
        // and alice at 2.
        assertEquals(
            listOf("carol" to "caption of carol_54321_1", "bob" to "caption of bob_12345", "alice" to "caption of alice_09876"),
            (0 until 3).map {
                list.row(it).findViewById<TextView>(R.id.history_user_name).text.toString() to
                    list.row(it).findViewById<TextView>(R.id.history_user_caption).text.toString()
            }
        )

        // Row 2 is alice's photo. Clicking it starts VideoImageActivity with type "image" and the
        // photo's path.
        list.row(2).performClick()
        val photo = shadowOf(activity).nextStartedActivity
        assertEquals(VideoImageActivity::class.java.name, photo.component!!.className)
        assertEquals("image", photo.getStringExtra("type"))
        assertEquals(File(folder, "alice_09876.jpg").path, photo.getStringExtra("path"))
        // Row 1 is bob's video; only its type extra is checked.
        list.row(1).performClick()
        assertEquals("video", shadowOf(activity).nextStartedActivity.getStringExtra("type"))

        // The carousel row opens a dialog that holds a pager instead of starting an activity; the
        // pager's adapter has one page per child.
        list.row(0).performClick()
        val pager = ShadowDialog.getLatestDialog().findViewById<CustomViewPager>(R.id.slide_car_pager)
        assertEquals(2, pager.adapter!!.count)
        pager.currentItem = 1
        // Idling the main looper for a second lets the page change and its views settle before the
        // pages are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // the video page's play button opens the child's video
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }
            .first { it.findViewById<View>(R.id.video_play_icon).visibility == View.VISIBLE }
        page.findViewById<View>(R.id.video_play_icon).performClick()
        val video = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The path is the child's mp4, not the file stored on the carousel record itself.
        assertEquals(File(folder, "carol_65432_2.mp4").path, video.getStringExtra("path"))
    }

    /**
     * Opens the row's options dialog, checks that it lists exactly "Share link" then "Delete", and
     * clicks the named option. An unknown name gives index -1, and the holder lookup then fails.
     */
    private fun chooseOption(list: RecyclerView, row: Int, option: String) {
        list.row(row).findViewById<View>(R.id.history_options).performClick()
        val options = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.more_options_recycler)
        // The dialog's list needs a manual layout pass, for the same reason as the history list.
        layOut(options)
        assertEquals(listOf("Share link", "Delete"), (0 until 2).map {
            options.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.exo_item_name).text.toString()
        })
        options.findViewHolderForAdapterPosition(listOf("Share link", "Delete").indexOf(option))!!.itemView.performClick()
    }

    @Test
    fun optionsShareThePostLinkAndDeleteTheDownload() {
        val (activity, list) = openHistory()
        // Row 1 is bob. Sharing wraps a SEND intent in a chooser, and the intent's text is the
        // stored post link.
        chooseOption(list, 1, "Share link")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://www.instagram.com/p/bob_12345/", share.getStringExtra(Intent.EXTRA_TEXT))

        // Deleting row 0, carol's carousel, has to remove its record and both child files.
        chooseOption(list, 0, "Delete")
        waitUntil("row removed") { list.adapter!!.itemCount == 2 }
        // Once the row count drops, the remaining records are bob's and then alice's.
        assertEquals(listOf("bob_12345", "alice_09876"), records().map { it.downloadedFile })
        assertFalse(File(folder, "carol_54321_1.jpg").exists())
        assertFalse(File(folder, "carol_65432_2.mp4").exists())
    }

    @Test
    fun videoImageActivityPlaysVideoElseShowsImage() {
        // A three-byte .mp4 is enough here, because the check is the path the VideoView was given,
        // not playback.
        val path = file("clip.mp4").path
        val video = Robolectric.buildActivity(VideoImageActivity::class.java,
            Intent().putExtra("type", "video").putExtra("path", path)).setup().get()
        assertEquals(path, shadowOf(video.findViewById<VideoView>(R.id.video_view)).videoPath)
        assertEquals(View.GONE, video.findViewById<View>(R.id.image_view).visibility)

        val image = Robolectric.buildActivity(VideoImageActivity::class.java,
            Intent().putExtra("type", "image").putExtra("path", path)).setup().get()
        assertEquals(View.GONE, image.findViewById<View>(R.id.video_view).visibility)
        assertNotNull(image.findViewById<PhotoView>(R.id.image_view).drawable)
    }
}
