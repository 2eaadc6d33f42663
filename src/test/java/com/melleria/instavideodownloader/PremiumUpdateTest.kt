/*
 * Checks the premium purchase flow, the version update dialog and the share, rate and more-apps
 * links. A purchase goes through the toolbar's buy_premium item: the test clicks a plan row and
 * Purchase in its dialog, then drains the main looper. The result is read from the premium value
 * in SharedPref and from which of two settings rows are visible. Update checks write the version
 * sheet, start the main screen and wait until the sheet's sessionId is stored as serverId before
 * reading the latest alert dialog.
 */
package com.melleria.instavideodownloader

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.melleria.instavideodownloader.activities.DownloaderActivity
import com.melleria.instavideodownloader.activities.MoreAppsActivity
import com.melleria.instavideodownloader.utils.SharedPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.HttpsStandIn

class PremiumUpdateTest : AppTest() {

    /**
     * Returns the controller rather than the activity, so a test can act between setup and its
     * next step.
     */
    private fun mainScreen() = Robolectric.buildActivity(DownloaderActivity::class.java).setup()

    /**
     * Triggers the item as if it were tapped and returns the latest dialog of any kind. This can
     * be an older dialog if the item showed none, and it is null only when no dialog has been
     * shown yet.
     */
    private fun DownloaderActivity.menu(id: Int): Dialog? {
        findViewById<Toolbar>(R.id.downloader_toolbar).menu.performIdentifierAction(id, 0)
        return ShadowDialog.getLatestDialog()
    }

    /** Menu buy_premium, the plan [row], Purchase. */
    private fun DownloaderActivity.buy(row: Int) {
        val plans = menu(R.id.buy_premium)!!
        plans.findViewById<View>(row).performClick()
        plans.findViewById<View>(R.id.purchase_btn).performClick()
        // Drains queued main-looper work so the purchase outcome is handled before the assertions
        // run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val prefs get() = SharedPref.getInstance(RuntimeEnvironment.getApplication())

    /**
     * Empty when no plan is owned, and "max_user" after a successful purchase.
     */
    private fun premium() = prefs.getString("subs_premium")

    /**
     * The first value is the in-app purchase row's visibility and the second is the premium user
     * row's: (true, false) for a non-premium user and (false, true) for a premium one.
     */
    private fun settingsRowsShown(): Pair<Boolean, Boolean> = openSettings().let {
        it.pref(R.string.key_download_In_app_Purchase).isVisible to it.pref(R.string.key_premium_user).isVisible
    }

    @Test
    fun purchaseWithUnpaidBillingLeavesUserNonPremium() {
        val main = mainScreen().get()
        // Nothing is granted, so clicking plan r2 stores no premium value and the latest dialog
        // stays showing.
        main.buy(R.id.r2)
        assertEquals("", premium())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(true to false, settingsRowsShown())
    }

    @Test
    fun ownedPurchaseOfChosenPlanMakesUserPremium() {
        val main = mainScreen()
        // granted after the start's billing check: only Purchase of this plan can find it
        BillingClient.grantForTest("insta_vid_p1_m3", BillingClient.SkuType.SUBS)
        // Purchasing plan r2 has to match the SKU granted above, insta_vid_p1_m3, for the premium
        // value to become "max_user".
        main.get().buy(R.id.r2)
        waitUntil("premium") { premium() == "max_user" }
        assertEquals("Purchase successful", latestToast())

        // Once the user is premium, the same menu item shows a dialog that contains premium_title.
        val dialog = main.get().menu(R.id.buy_premium)!!
        assertNotNull(dialog.findViewById(R.id.premium_title))
        assertEquals(false to true, settingsRowsShown())
    }

    /** The main screen with the sheet at [version] and [priority]: the update dialog it shows, or null. */
    private fun updateDialog(version: String, priority: Int): AlertDialog? {
        // Reset first, so a run that shows no dialog returns null instead of the previous call's
        // dialog.
        ShadowAlertDialog.reset()
        // The sessionId doubles as a marker, e.g. "2.0/1", so the wait below can tell that this
        // sheet was fetched and not an earlier one.
        HttpsStandIn.writeSheet(sheet, version, priority, "$version/$priority")
        mainScreen()
        waitUntil("the sheet") { prefs.getString("serverId") == "$version/$priority" }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun updateCheckShowsTheDialogOfThePriorityOnlyForAnotherVersion() {
        // Version 1.0 matches the app's version (SettingsTest reads 1.0 as the version summary),
        // so no dialog is shown.
        assertNull(updateDialog("1.0", 2))
        // Priority 1 gives a dialog whose negative button is Later; priority 2, below, gives Exit.
        assertEquals("Later", updateDialog("2.0", 1)!!.getButton(AlertDialog.BUTTON_NEGATIVE).text)

        val dialog = updateDialog("2.0", 2)!!
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // The positive button opens this package's store page through a market: link, which is
        // recorded on the application.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val app = RuntimeEnvironment.getApplication()
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun moreAppsRowShareAndRateStartTheirIntents() {
        val more = Robolectric.buildActivity(MoreAppsActivity::class.java).setup().get()
        val rows = more.findViewById<RecyclerView>(R.id.moreRecyclerView)
        // Row 0 of the more-apps list links to a fixed package's store page.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("market://details?id=com.melleria.storysaverinsta", shadowOf(more).nextStartedActivity.dataString)

        val main = mainScreen().get()
        // The share item starts a chooser, and the text of the wrapped intent contains the Play
        // Store web link.
        main.menu(R.id.menu_share)
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=${main.packageName}"))
        main.menu(R.id.rate_us)
        assertEquals("market://details?id=${main.packageName}", shadowOf(main).nextStartedActivity.dataString)
    }
}
