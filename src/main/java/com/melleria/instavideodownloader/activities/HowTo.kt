/*
 * Shows the how-to screen, with an up arrow that closes it.
 */
package com.melleria.instavideodownloader.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.melleria.instavideodownloader.R

/**
 * Tells how to copy a post's link and download it.
 */
class HowTo : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to)
        setSupportActionBar(findViewById(R.id.how_to_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Up finishes this screen instead of navigating to a parent activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
