/*
 * Opens one saved file full screen. The view that is not needed is hidden, and the other plays or
 * shows the file at the path extra.
 */
package com.melleria.instavideodownloader.activities

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.github.chrisbanes.photoview.PhotoView
import com.melleria.instavideodownloader.R

/**
 * Shows a saved file: extra "type" "video" plays the video at "path", any other type shows the
 * image.
 */
class VideoImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_image)
        val path = intent.getStringExtra("path")
        val videoView = findViewById<VideoView>(R.id.video_view)
        val imageView = findViewById<PhotoView>(R.id.image_view)
        // Only the type 'video' plays, so a missing type shows an image.
        if (intent.getStringExtra("type") == "video") {
            imageView.visibility = View.GONE
            videoView.setMediaController(MediaController(this))
            // The MediaController adds play, pause and seek controls, and playback starts at once.
            videoView.setVideoPath(path)
            videoView.start()
        } else {
            videoView.visibility = View.GONE
            // decodeFile returns null when the file is missing or is not a decodable image, and
            // the view then shows nothing.
            imageView.setImageBitmap(BitmapFactory.decodeFile(path))
        }
    }
}
