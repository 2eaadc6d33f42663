/*
 * Tests the settings screen: the dark theme switch, and the rows that open links, mail and
 * dialogs. openSettings and pref, which PremiumUpdateTest also uses, start SettingsActivity and
 * fetch a preference from the SettingsFragment in frag_container, looked up by the string resource
 * that holds its key.
 */
package com.melleria.instavideodownloader

import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import com.jakewharton.processphoenix.ProcessPhoenix
import com.melleria.instavideodownloader.activities.DownloaderActivity
import com.melleria.instavideodownloader.activities.SettingsActivity
import com.melleria.instavideodownloader.fragments.SettingsFragment
import com.melleria.instavideodownloader.utils.SharedPref
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class SettingsTest : AppTest() {

    @After
    fun dayMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

    @Test
    fun darkThemeSwitchStoresModeAndRestartsOnMainScreenInNightMode() {
        val settings = openSettings()
        // The click stores night mode in SharedPref at once; the restart is only seen once the
        // looper is advanced.
        settings.pref(R.string.key_dark_theme).performClick()
        assertTrue(SharedPref.getInstance(settings).isNightModeEnabled)

        // Advancing the main looper by 150 ms runs the queued restart, which is not started during
        // the click itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        val phoenix = shadowOf(settings).nextStartedActivity
        assertEquals(ProcessPhoenix::class.java.name, phoenix.component!!.className)
        // The ProcessPhoenix intent carries the intents to relaunch. single() requires exactly
        // one, and it must be for the main screen.
        val restart = phoenix.getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!.single()
        assertEquals(DownloaderActivity::class.java.name, restart.component!!.className)

        // Launching with the restart intent checks that the stored mode is applied on start: both
        // the default mode and the activity's configuration must be night.
        val main = Robolectric.buildActivity(DownloaderActivity::class.java, restart).setup().get()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Configuration.UI_MODE_NIGHT_YES, main.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun rowsOpenTheirPagesAndDialogs() {
        val settings = openSettings()
        val pkg = settings.packageName
        assertEquals("1.0", settings.pref(R.string.version).summary)
        // Clicks a row and returns what it started; each call consumes one recorded start.
        fun open(key: Int): Intent {
            settings.pref(key).performClick()
            return shadowOf(settings).nextStartedActivity
        }
        assertEquals(settings.getString(R.string.privacy_policy), open(R.string.privacy_policy_key).dataString)
        assertEquals(settings.getString(R.string.faq_url), open(R.string.faq).dataString)
        assertEquals("market://details?id=$pkg", open(R.string.rate_us).dataString)
        // The mail row wraps a SENDTO intent in a chooser; only the action and the mailto scheme
        // are checked.
        val mail = open(R.string.mail_to).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto", mail.action to mail.data!!.scheme)

        settings.pref(R.string.key_disclaimer).performClick()
        assertEquals("Disclaimer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Android 11+: the folder cannot be chosen, a note says so
        settings.pref(R.string.key_download_storage).performClick()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Due android policy"))
    }
}

/**
 * Top-level, so other test classes in the package can open settings.
 */
fun openSettings(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

/**
 * getString(key) turns the resource id into the preference key, and !! fails the test if no
 * preference has that key.
 */
fun SettingsActivity.pref(key: Int): Preference =
    (supportFragmentManager.findFragmentById(R.id.frag_container) as SettingsFragment).findPreference(getString(key))!!
