/*
 * Shows each carousel entry as one pager page: a video entry appears as a frame of the video with
 * a play button, and any other entry appears as a zoomable image. instantiateItem inflates
 * pager_item, stores its three views in the shared fields, and then passes the entry's file path
 * to showVideo or showImage, which draw into those fields. The inflated view is added to the
 * container and returned as the page key. isViewFromObject compares against that key, and
 * destroyItem removes it.
 */
package com.melleria.instavideodownloader.adapters

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.chrisbanes.photoview.PhotoView
import com.melleria.instavideodownloader.R
import com.melleria.instavideodownloader.activities.VideoImageActivity
import com.melleria.instavideodownloader.database.UserInfoList

import java.io.File

class SlidecarPageAdapter(val context: Context, private  val userList: List<UserInfoList>?) : PagerAdapter() {

    /**
     * These are overwritten on each instantiateItem call, so they point at the newest page's
     * views; showImage and showVideo must run right after the assignments.
     */
    private lateinit var instaImage: PhotoView
    private lateinit var videoPlayIcon: ImageButton
    private lateinit var pageLayout: FrameLayout

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return `object` == view
    }

    override fun getCount(): Int {
        return userList!!.size
    }



    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val inflater = LayoutInflater.from(context)

        val layout = inflater.inflate(R.layout.pager_item, null)
        instaImage = layout.findViewById(R.id.insta_image)
        videoPlayIcon = layout.findViewById(R.id.video_play_icon)
        pageLayout =  layout.findViewById(R.id.page_page_layout)
            var item : UserInfoList? = null
            userList?.let {
                item = userList[position]
            }

            // Only the exact string "video" takes the video path; every other type, including a
            // different casing, is shown as an image.
            if (item!!.type == "video"){
                showVideo(item!!.fLocation)
                Log.e("pos",position.toString())
            }else{
                showImage(item!!.fLocation)
            }

        container.addView(layout)
         return layout
    }

    private fun showImage(img: String?) {
        videoPlayIcon.visibility = View.GONE

        // Up to API 23, Glide loads the file resized to 1080 by 600; later versions decode the
        // full bitmap synchronously on the calling thread.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
            Glide.with(context)
                .load(File(img))
                .override(1080, 600)
                .into(instaImage)
        }else {

            val bitmap = BitmapFactory.decodeFile(img)
            instaImage.setImageBitmap(bitmap)
        }

    }

    private fun showVideo(videoPath: String) {

        videoPlayIcon.visibility = View.VISIBLE
        Glide.with(context)
            .load(videoPath)
            .centerInside()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(instaImage)

        // The click handler captures this page's path, so each page's button opens
        // VideoImageActivity for its own video.
        videoPlayIcon.setOnClickListener {
            val intent = Intent(context, VideoImageActivity::class.java)
            intent.putExtra("type","video")
            intent.putExtra("path",videoPath)
            context.startActivity(intent)
        }
    }


    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

}
