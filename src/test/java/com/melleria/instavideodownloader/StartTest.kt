/*
 * Checks the launcher path and the main screen's toolbar. WelcomeActivity starts
 * DownloaderActivity, whose toolbar menu must hold exactly seven item ids. Four of those items
 * must each start their screen, and each screen is then set up to show that it opens.
 */
package com.melleria.instavideodownloader

import androidx.appcompat.widget.Toolbar
import com.melleria.instavideodownloader.activities.DownloaderActivity
import com.melleria.instavideodownloader.activities.HistoryActivity
import com.melleria.instavideodownloader.activities.HowTo
import com.melleria.instavideodownloader.activities.MoreAppsActivity
import com.melleria.instavideodownloader.activities.SettingsActivity
import com.melleria.instavideodownloader.activities.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun launcherOpensMainScreenWithToolbarMenu() {
        // The welcome screen forwards on setup, and its started intent is reused to launch the
        // main screen.
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val next = shadowOf(welcome).nextStartedActivity
        assertEquals(DownloaderActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(DownloaderActivity::class.java, next).setup().get()
        val toolbar = main.findViewById<Toolbar>(R.id.downloader_toolbar)
        val ids = listOf(
            R.id.buy_premium, R.id.menu_settings, R.id.menu_share, R.id.downloader_loc,
            R.id.how_to, R.id.more_apps, R.id.rate_us
        )
        // Both id lists are sorted, so item order is not checked; only missing, extra or repeated
        // ids fail the test.
        assertEquals(ids.sorted(), (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it).itemId }.sorted())
    }

    @Test
    fun menuItemsOpenTheirScreens() {
        val main = Robolectric.buildActivity(DownloaderActivity::class.java).setup().get()
        val menu = main.findViewById<Toolbar>(R.id.downloader_toolbar).menu
        val screens = mapOf(
            R.id.menu_settings to SettingsActivity::class.java,
            R.id.downloader_loc to HistoryActivity::class.java,
            R.id.how_to to HowTo::class.java,
            R.id.more_apps to MoreAppsActivity::class.java
        )
        // Each item's intent is read right after its action, so every recorded start pairs up with
        // its menu id.
        for ((id, screen) in screens) {
            menu.performIdentifierAction(id, 0)
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            // the screen itself opens
            Robolectric.buildActivity(screen, intent).setup()
        }
    }
}
