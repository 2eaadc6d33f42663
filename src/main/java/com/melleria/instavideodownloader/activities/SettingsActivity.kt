/*
 * Hosts SettingsFragment under a toolbar whose up arrow closes the screen. onCreate colours the
 * status bar only outside night mode, then sets up the toolbar and places the fragment.
 */
package com.melleria.instavideodownloader.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.melleria.instavideodownloader.R
import com.melleria.instavideodownloader.fragments.SettingsFragment
import com.melleria.instavideodownloader.utils.Helpers
import com.melleria.instavideodownloader.utils.SharedPref

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!SharedPref.getInstance(this@SettingsActivity).isNightModeEnabled()) {
            Helpers.statusBarColorChange(window, this@SettingsActivity)
        }
        setContentView(R.layout.activity_settings)
        setToolbar()
        setSettingsFragment()
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById(R.id.settings_toolbar))
        // The action bar was just set from the toolbar, so the !! holds as long as the layout has
        // settings_toolbar.
        supportActionBar!!.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = "Settings"
        }
    }

    private fun setSettingsFragment() {
        // replace swaps out any fragment already in frag_container, including one restored after
        // recreation.
        supportFragmentManager.beginTransaction().replace(R.id.frag_container, SettingsFragment())
                .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow reports android.R.id.home, and finishing returns the user to the
            // previous screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }
}
