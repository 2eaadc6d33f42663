/*
 * Lists the stored download records and acts on them. onCreate reads the records on a background
 * thread and hands them to the adapter on the main thread. The adapter calls back here when a row
 * is tapped, which opens the media, and when its options button is tapped, which offers sharing
 * the link or deleting the download. items is the list the adapter shows, so each change to it is
 * made on the main thread and followed by a notification to historyAdapter.
 */
package com.melleria.instavideodownloader.activities

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melleria.instavideodownloader.R
import com.melleria.instavideodownloader.adapters.HistoryAdAdapter
import com.melleria.instavideodownloader.adapters.MoreOptionItemAdapters
import com.melleria.instavideodownloader.adapters.SlidecarPageAdapter
import com.melleria.instavideodownloader.database.UserDownloadDB
import com.melleria.instavideodownloader.database.UserDownloads
import com.melleria.instavideodownloader.utils.CustomViewPager
import com.melleria.instavideodownloader.utils.ItemDiffUtil
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The downloads, newest first: a row opens its media, its options share the post's link or
 * delete the download.
 */
class HistoryActivity : AppCompatActivity(), HistoryAdAdapter.HistoryAdClickListener {

    /**
     * Filled only on the main thread, by onCreate's load and by delete's update.
     */
    private val items = ArrayList<Any>()
    private lateinit var historyAdapter: HistoryAdAdapter
    private lateinit var mDb: UserDownloadDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        setSupportActionBar(findViewById(R.id.history_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mDb = UserDownloadDB.getDatabase(this)
        historyAdapter = HistoryAdAdapter(this, items, this)
        val recyclerView = findViewById<RecyclerView>(R.id.history_recycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = historyAdapter
        // The DAO query runs off the main thread and the list is filled back on it, so the screen
        // starts empty and fills once the query returns.
        doAsync {
            val downloads = mDb.userDownloadDao().downloadList
            uiThread {
                items.addAll(downloads)
                historyAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The up arrow only closes this screen, returning to whichever screen started it.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun itemViewClickListener(
        pos: Int,
        holder: HistoryAdAdapter.HistoryViewHolder,
        downloads: UserDownloads
    ) {
        // Carousel records open in a full-screen pager over their carouselList, and every other
        // type opens VideoImageActivity.
        if (downloads.responseType == "GraphSidecar") {
            val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.setContentView(R.layout.slide_car_dialog)
            dialog.findViewById<CustomViewPager>(R.id.slide_car_pager).adapter =
                SlidecarPageAdapter(this, downloads.carouselList)
            dialog.show()
        } else {
            val intent = Intent(this, VideoImageActivity::class.java)
            // GraphVideo plays as a video, and any other responseType, GraphImage included, is
            // shown as an image.
            intent.putExtra("type", if (downloads.responseType == "GraphVideo") "video" else "image")
            intent.putExtra("path", downloads.fileLocation)
            startActivity(intent)
        }
    }

    override fun moreOptionsClickListener(
        pos: Int,
        holder: HistoryAdAdapter.HistoryViewHolder,
        downloads: UserDownloads
    ) {
        val sheet = BottomSheetDialog(this)
        sheet.setContentView(R.layout.more_options_sheet)
        // Options and icons are paired by index, and the clicked position picks the action: 0
        // shares the link and any other position deletes.
        val options = arrayListOf("Share link", "Delete")
        val icons = intArrayOf(R.drawable.ic_share, R.drawable.ic_delete)
        val list = sheet.findViewById<RecyclerView>(R.id.more_options_recycler)!!
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = MoreOptionItemAdapters(options, icons, object : MoreOptionItemAdapters.BottomSheetClickListener {
            override fun onclick(pos: Int, holder: MoreOptionItemAdapters.ViewHolder) {
                // The sheet is dismissed before the action runs, so it does not stay open under
                // the share chooser.
                sheet.dismiss()
                if (pos == 0) shareLink(downloads) else delete(downloads)
            }
        })
        sheet.show()
    }

    private fun shareLink(downloads: UserDownloads) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        // Sends the post link stored in the record's UserInfo as plain text, through a chooser.
        sendIntent.putExtra(Intent.EXTRA_TEXT, downloads.userInfo.instaLink)
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, "Share link"))
    }

    /**
     * Removes the record and its files, then updates the list through ItemDiffUtil.
     */
    private fun delete(downloads: UserDownloads) {
        // The database and file work runs off the main thread, and the list update runs back on
        // it.
        doAsync {
            mDb.userDownloadDao().delete(downloads)
            // For a carousel, fileLocation is also the first child's location, so that file is
            // deleted twice and the second File.delete just returns false. A file that is already
            // gone raises no error.
            File(downloads.fileLocation).delete()
            downloads.carouselList?.forEach { File(it.fLocation).delete() }
            uiThread {
                // The new list is a copy, so the diff can compare old and new contents. remove
                // drops only the first element equal to the record.
                val newItems = ArrayList<Any>(items)
                newItems.remove(downloads)
                // The diff is calculated before items is cleared, since clearing first would
                // compare against an empty list. Dispatching after the refill passes the computed
                // changes to the adapter.
                val diff = DiffUtil.calculateDiff(ItemDiffUtil(items, newItems))
                items.clear()
                items.addAll(newItems)
                diff.dispatchUpdatesTo(historyAdapter)
            }
        }
    }
}
