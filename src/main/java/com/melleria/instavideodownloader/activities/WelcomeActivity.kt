/*
 * Launches the main screen and finishes at once, so Back from the main screen does not return to
 * this empty screen.
 */
package com.melleria.instavideodownloader.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher: opens the main screen.
 */
class WelcomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, DownloaderActivity::class.java))
        finish()
    }
}
