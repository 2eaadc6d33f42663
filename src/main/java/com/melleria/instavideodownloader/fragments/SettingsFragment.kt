/*
 * Builds the settings screen from an XML preference resource and routes taps on its entries to
 * links, dialogs, a storage-folder chooser or an in-app purchase flow. A BillingClient is built
 * and its connection started in onCreatePreferences, before the preferences are inflated. The
 * purchase dialog writes the chosen product ID into purchaseType, loadAllSKUs looks that ID up and
 * launches the billing flow, and onPurchasesUpdated acknowledges each purchased item. A successful
 * acknowledgement stores a premium flag in SharedPref and restarts the app; on the next creation
 * that flag decides whether the purchase entry or the premium entry is visible.
 */
package com.melleria.instavideodownloader.fragments

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.codekidlabs.storagechooser.StorageChooser
import com.google.android.material.button.MaterialButton
import com.jakewharton.processphoenix.ProcessPhoenix
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.Icon
import com.melleria.instavideodownloader.R
import com.melleria.instavideodownloader.activities.DownloaderActivity
import com.melleria.instavideodownloader.activities.WelcomeActivity
import com.melleria.instavideodownloader.utils.Constants
import com.melleria.instavideodownloader.utils.Helpers
import com.melleria.instavideodownloader.utils.SharedPref
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Acts as its own listener for purchase updates and purchase-history results, so the BillingClient
 * built in onCreatePreferences reports purchase outcomes back to this same instance.
 */
class SettingsFragment : PreferenceFragmentCompat(),PurchasesUpdatedListener, PurchaseHistoryResponseListener {

    /**
     * Assigned in onCreatePreferences and read again in acknowledgePurchase, so it is always set
     * before any purchase callback can arrive.
     */
    lateinit var preference: SharedPref
    /**
     * Built with this fragment as its PurchasesUpdatedListener; setupBillingClient, loadAllSKUs,
     * onPurchasesUpdated and onDestroy all use this one instance, and lateinit throws if any of
     * them runs before onCreatePreferences.
     */
    lateinit var billingClient: BillingClient

    /**
     * Product type sent with the last SKU query; onPurchasesUpdated reuses it for the
     * purchase-history query. It stays empty until loadAllSKUs has run once.
     */
    private var skuType = ""

    /**
     * The three product IDs offered in the purchase dialog. Index order matches the dialog rows
     * r1, r2 and r3, and the whole list is sent with every SKU-details query, whatever the
     * selected type.
     */
    val skuList = listOf("insta_vid_p1_m1","insta_vid_p1_m3","insta_vid_p1_lt2")
    /**
     * ID of the product the user has picked; it starts as the third entry and is reset to it each
     * time the purchase dialog opens.
     */
    var purchaseType = skuList[2]


    /**
     * Builds the billing client and starts its connection, then inflates the preference XML, wires
     * the dark-theme switch, fills in the version and download-folder summaries, and shows either
     * the purchase entry or the premium entry.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        // setListener(this) routes every purchase result to onPurchasesUpdated;
        // enablePendingPurchases is part of building the client.
        billingClient = BillingClient.newBuilder(requireContext())
            .enablePendingPurchases()
            .setListener(this)
            .build()

        preference = SharedPref.getInstance(requireContext())


        // The connection completes asynchronously, so loadAllSKUs can still find
        // billingClient.isReady false if the user taps purchase right away.
        setupBillingClient()



        // The preferences exist only after this call, so every findPreference below has to come
        // after it.
        setPreferencesFromResource(R.xml.preference_settings, rootKey)

        val iAPPref: Preference? = findPreference(getString(R.string.key_download_In_app_Purchase))
        val premiumPref: Preference? = findPreference(getString(R.string.key_premium_user))
        val versionPref: Preference? = findPreference(getString(R.string.version))
        val locationPref: Preference? = findPreference(getString(R.string.key_download_storage))


        val darkThemePref: Preference? = findPreference(getString(R.string.key_dark_theme))

        // Returning true lets the switch keep its new value. The value is also copied into
        // SharedPref's night-mode flag, and the app is then restarted so that the flag is read on
        // a fresh start.
        darkThemePref?.onPreferenceChangeListener =
            object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    // isEnabled is a non-null Boolean, so this test only filters out a null
                    // preference; it does not check whether the preference is enabled.
                    if (preference?.isEnabled != null) {
                        Log.e("TAG", "onCreatePreferences: ${preference.isEnabled} $newValue")
                        // Casts newValue to Boolean; the cast throws if the preference ever
                        // reports a non-Boolean value.
                        if (newValue as Boolean) {
                            preference.setDefaultValue(true)
                            SharedPref.getInstance(requireContext()).setIsNightModeEnabled(true)
                            // The 150 ms delay lets this listener return true before
                            // ProcessPhoenix kills the process and relaunches it at
                            // DownloaderActivity.
                            Handler().postDelayed({
                                ProcessPhoenix.triggerRebirth(requireContext(),
                                    Intent(requireContext(),DownloaderActivity::class.java))
                            },150)
                        } else {
                            // Follows the same restart path as the enabled branch, with the
                            // night-mode flag cleared instead.
                            preference.setDefaultValue(false)
                            SharedPref.getInstance(requireContext()).setIsNightModeEnabled(false)
                            Handler().postDelayed({
                                ProcessPhoenix.triggerRebirth(requireContext(),
                                Intent(requireContext(),DownloaderActivity::class.java))
                                },150)
                        }
                    }
                    return true
                }
            }

        // Reads the saved folder stored under storage_chooser_path, falling back to
        // Constants.DEFAULT_PATH; the value is used only below Android 11.
        val storagePath = preference.getString("storage_chooser_path", Constants.DEFAULT_PATH)

        // Both summaries sit in this try block, so if the package lookup throws
        // NameNotFoundException, the location summary is left unset as well.
        try {
            val pInfo =
                requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
            versionPref?.summary = pInfo.versionName

            // On Android 11 (R) and above the summary is a fixed Download path and storagePath is
            // ignored. Below it, the saved path gets the app folder name appended after a slash.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                locationPref?.summary = "/storage/emulated/0/Download/InstagramVideoSaver"
            } else {
                locationPref?.summary = "$storagePath/InstagramVideoSaver"
            }


        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Exactly one of the two entries is shown: the purchase entry while subs_premium is null
        // or empty, and the premium entry once acknowledgePurchase has stored a value there.
        // findPreference must find both keys in preference_settings, or the !! throws.
        iAPPref!!.isVisible = preference.getString("subs_premium")
            .isNullOrEmpty()

        premiumPref!!.isVisible = !preference.getString("subs_premium").isNullOrEmpty()


    }

    /**
     * Every click is passed to prefsOnClick and reported as handled. Because super is not called,
     * the base fragment's own handling of the clicked preference does not run.
     */
    override fun onPreferenceTreeClick(preference: Preference?): Boolean {

        // The !! throws if the library ever passes a null preference.
        prefsOnClick(preference!!)
        return true
    }

    /**
     * Compares the clicked key with string resources in order. Keys with no branch, such as the
     * dark-theme switch, fall through and do nothing here.
     */
    private fun prefsOnClick(preference: Preference) {

        val prefKey = preference.key

        if (prefKey == getString(R.string.key_download_In_app_Purchase)) {
            // The purchase dialog opens only when a connection is available, because the SKU
            // lookup started from it needs the billing service.
            if (Helpers.isInternetAvailable(requireContext())) {
                purchaseDialog()
            } else {
                Helpers.toast("No Internet Connection found", requireContext())
            }
        } else if (prefKey == getString(R.string.rate_us)) {
            Helpers.rateUs(requireContext(), "com.melleria.instavideodownloader")
        } else if (prefKey == getString(R.string.privacy_policy_key)) {
            Helpers.privacy(requireContext(), getString(R.string.privacy_policy))
        } else if (prefKey == getString(R.string.faq)) {
            Helpers.privacy(requireContext(), getString(R.string.faq_url))
        } else if (prefKey == getString(R.string.mail_to)) {
            Helpers.mailTo(requireContext())
        } else if (prefKey == getString(R.string.key_disclaimer)) {
            showDisclaimer()
        } else if (prefKey == getString(R.string.key_premium_user)) {

                premiumDialog()
        } else if (prefKey == getString(R.string.key_download_storage)) {

            // From Android 11 on, the folder cannot be changed, so only an information dialog is
            // shown and the chooser is never built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                FancyAlertDialog.Builder(requireActivity())
                    .setBackgroundColor(Color.parseColor("#F06292")) //Don't pass R.color.colorvalue
                    .setMessage("Due android policy you cannot change location in android version 11.")
                    .setPositiveBtnBackground(Color.parseColor("#F06292")) //Don't pass R.color.colorvalue
                    .setPositiveBtnText("Okay")
                    .setAnimation(Animation.POP)
                    .isCancellable(false)
                    .setNegativeBtnBackground(Color.parseColor("#00FFFFFF"))
                    .setIcon(R.drawable.ic_info, Icon.Visible)
                    .OnPositiveClicked { }.build()

            } else {

                // Builds a directory-only chooser that allows a typed custom path, skips the
                // overview tab, shows a memory bar and is handed the app's SharedPreferences.
                val chooser = StorageChooser.Builder()
                    .withActivity(requireActivity())
                    .withFragmentManager(requireActivity().fragmentManager)
                    .allowCustomPath(true)
                    .setType("dir")
                    .actionSave(true)
                    .skipOverview(true) // Hides the Overview tab and jumps directly to ExplorerFragment
                    .withPreference(SharedPref.getSharedPreferences())
                    .withMemoryBar(true)
                    .build()

                chooser.show()

                // The listener is attached after show(). It updates only the summary currently
                // shown, with the app folder name appended, and does not write any preference
                // itself.
                chooser.setOnSelectListener(StorageChooser.OnSelectListener { path ->
                    val locationPref: Preference? = findPreference(getString(R.string.key_download_storage))
                    locationPref?.summary = "$path/InstagramVideoSaver"
                    Log.e("SELECTED_PATH", path)
                    Helpers.toast("Location Updated", requireContext())
                })
            }
        }


    }

    /**
     * A plain dialog for users who already own premium. The transparent window background leaves
     * only the layout's own drawing visible, and the close button cancels the dialog.
     */
    private fun premiumDialog() {
        val premiumDialog = Dialog(requireContext())
        premiumDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        premiumDialog.setContentView(R.layout.premuim_dialog_box)
        premiumDialog.findViewById<CircleImageView>(R.id.premium_cancel_button)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    premiumDialog.cancel()
                }

            })
        premiumDialog.show()
    }

    /**
     * An information-only alert whose positive button has an empty handler. isCancellable(false)
     * stops back presses and outside taps from closing it.
     */
    private fun showDisclaimer() {

        FancyAlertDialog.Builder(requireActivity())
            .setTitle("Disclaimer")

            .setBackgroundColor(Color.parseColor("#F06292")) //Don't pass R.color.colorvalue
            .setMessage("* This app is not associated with Instagram\n" +
                    "* Please get the PERMISSION from the owner before you repost videos and photos\n" +
                    "* We are not responsible for any intellectual property violation that results from an unauthorized repost of a video or photo")
            .setPositiveBtnBackground(Color.parseColor("#F06292")) //Don't pass R.color.colorvalue
            .setPositiveBtnText("Okay")
            .setAnimation(Animation.POP)
            .isCancellable(false)
            .setNegativeBtnBackground(Color.parseColor("#00FFFFFF"))
            .setIcon(R.drawable.ic_info, Icon.Visible)
            .OnPositiveClicked { }.build()
    }

    /**
     * Shows the three-product picker. Each row and each checkbox selects one product, keeps
     * exactly one checkbox ticked, and writes the matching skuList entry into purchaseType, which
     * the buy button then hands to loadAllSKUs.
     */
    private fun purchaseDialog() {

        // Resets the selection to the third product, so a pick made in an earlier opening of the
        // dialog does not carry over.
        purchaseType = skuList[2]

        val purchaseDialog = Dialog(requireContext())
        purchaseDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        purchaseDialog.setContentView(R.layout.purchase_dialog_box)

        val cb1 = purchaseDialog.findViewById<AppCompatCheckBox>(R.id.checkbox_1)
        val cb2 = purchaseDialog.findViewById<AppCompatCheckBox>(R.id.checkbox_2)
        val cb3 = purchaseDialog.findViewById<AppCompatCheckBox>(R.id.checkbox_3)

        val productAmt1 = purchaseDialog.findViewById<TextView>(R.id.product_amount_1)
        val productAmt2 = purchaseDialog.findViewById<TextView>(R.id.product_amount_2)
        val productAmt3 = purchaseDialog.findViewById<TextView>(R.id.product_amount_3)

        val r1 = purchaseDialog.findViewById<RelativeLayout>(R.id.r1)
        val r2 = purchaseDialog.findViewById<RelativeLayout>(R.id.r2)
        val r3 = purchaseDialog.findViewById<RelativeLayout>(R.id.r3)

        val purchaseBtn = purchaseDialog.findViewById<MaterialButton>(R.id.purchase_btn)

        // Selecting row 1 gives it the selected drawable, gives the other two rows the plain
        // colour, clears the other checkboxes and sets purchaseType to skuList[0].
        r1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                r1.setBackgroundResource(R.drawable.purchase_item_background)

                // Context.getColor exists only from API 23 (M), so older versions use
                // Resources.getColor with the same colour resource.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    r2.setBackgroundColor(requireContext().getColor(R.color.colorSecondaryDark))
                    r3.setBackgroundColor(requireContext().getColor(R.color.colorSecondaryDark))
                    productAmt1.setTextColor(requireContext().getColor(R.color.text_light))
                } else {
                    r2.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                    r3.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                    productAmt1.setTextColor(resources.getColor(R.color.text_light))
                }

                // All three amounts end up in text_light whichever row is chosen, so only the
                // backgrounds and the checkboxes mark the selection.
                productAmt2.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_light))
                productAmt3.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_light))



                cb1.isChecked = true
                cb2.isChecked = false
                cb3.isChecked = false

                purchaseType = skuList[0]

            }

        })

        // Works like the row 1 handler with rows 1 and 2 swapped, and selects skuList[1].
        r2.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                r2.setBackgroundResource(R.drawable.purchase_item_background)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    r1.setBackgroundColor(requireContext().getColor(R.color.colorSecondaryDark))
                    r3.setBackgroundColor(requireContext().getColor(R.color.colorSecondaryDark))
                    productAmt2.setTextColor(requireContext().getColor(R.color.text_light))
                } else {
                    r1.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                    r3.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                    productAmt2.setTextColor(resources.getColor(R.color.text_light))
                }

                    productAmt1.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_light))
                    productAmt3.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_light))



                cb1.isChecked = false
                cb2.isChecked = true
                cb3.isChecked = false

                purchaseType = skuList[1]

            }

        })
        // Selects skuList[2], the only product that loadAllSKUs queries as INAPP.
        r3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                r3.setBackgroundResource(R.drawable.purchase_item_background)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    r1.setBackgroundColor(requireContext().getColor(R.color.colorSecondaryDark))
                    r2.setBackgroundColor(requireContext().getColor(R.color.colorSecondaryDark))
                    productAmt3.setTextColor(requireContext().getColor(R.color.text_light))
                } else {
                    r1.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                    r2.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                    productAmt3.setTextColor(resources.getColor(R.color.text_light))
                }

                productAmt1.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_light))
                productAmt2.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_light))

                cb1.isChecked = false
                cb2.isChecked = false
                cb3.isChecked = true

                purchaseType = skuList[2]


            }

        })
        // Each checkbox repeats its row's handler, so tapping the box or the row gives the same
        // state. Setting isChecked here also re-ticks a box the user just unticked, so a tap never
        // leaves nothing selected.
        cb1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                r1.setBackgroundResource(R.drawable.purchase_item_background)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    r2.setBackgroundColor(requireContext().getColor(R.color.colorSecondaryDark))
                    r3.setBackgroundColor(requireContext().getColor(R.color.colorSecondaryDark))
                    productAmt1.setTextColor(requireContext().getColor(R.color.text_light))
                } else {
                    r2.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                    r3.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                    productAmt1.setTextColor(resources.getColor(R.color.text_light))
                }

                productAmt2.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_light))
                productAmt3.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_light))



                cb1.isChecked = true
                cb2.isChecked = false
                cb3.isChecked = false

                purchaseType = skuList[0]
            }

        })

        // Mirrors the r2 handler: it highlights row 2 and selects skuList[1].
        cb2.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                r2.setBackgroundResource(R.drawable.purchase_item_background)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    r1.setBackgroundColor(requireContext().getColor(R.color.colorSecondaryDark))
                    r3.setBackgroundColor(requireContext().getColor(R.color.colorSecondaryDark))
                    productAmt2.setTextColor(requireContext().getColor(R.color.text_light))
                } else {
                    r1.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                    r3.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                    productAmt2.setTextColor(resources.getColor(R.color.text_light))
                }

                productAmt1.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_light))
                productAmt3.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_light))



                cb1.isChecked = false
                cb2.isChecked = true
                cb3.isChecked = false

                purchaseType = skuList[1]

            }

        })

        // Mirrors the r3 handler: it highlights row 3 and selects skuList[2].
        cb3.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                r3.setBackgroundResource(R.drawable.purchase_item_background)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    r1.setBackgroundColor(requireContext().getColor(R.color.colorSecondaryDark))
                    r2.setBackgroundColor(requireContext().getColor(R.color.colorSecondaryDark))
                    productAmt3.setTextColor(requireContext().getColor(R.color.text_light))
                } else {
                    r1.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                    r2.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                    productAmt3.setTextColor(resources.getColor(R.color.text_light))
                }

                productAmt1.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_light))
                productAmt2.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_light))




                cb1.isChecked = false
                cb2.isChecked = false
                cb3.isChecked = true

                purchaseType = skuList[2]
            }
        })

        // The dialog stays open while the purchase flow starts; any exception from loadAllSKUs is
        // only logged and is not shown to the user.
        purchaseBtn.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                    try {
                        loadAllSKUs()
                    } catch (e:Exception) {
                        Log.e("SettingsFragment", "purchaseDialog: $e")
                    }
            }
        })

        purchaseDialog.findViewById<CircleImageView>(R.id.cancel_button)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    purchaseDialog.cancel()
                }

            })

        purchaseDialog.show()
    }

    /**
     * Connects asynchronously. On success it reads the cached INAPP purchases twice, once to log
     * the count and once to log each purchase's JSON, and returns early if the first read throws.
     * Nothing here changes the premium flag.
     */
    private fun setupBillingClient() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    try {
                        val purchasesList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
                        Log.e("SIZE", purchasesList?.size.toString())
                    } catch (e: Exception) {
                        Log.e("exception", e.toString())
                        return
                    }
                    try {
                        val purchasesList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
                        // The !! turns a null list into an exception, which the empty catch below
                        // absorbs, so nothing is logged in that case.
                        for(i in  purchasesList!!) {


                            Log.e("info", i.originalJson)
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            // Only logs the disconnect; no reconnect is attempted here.
            override fun onBillingServiceDisconnected() {
                Log.e("bill_error", "err")

            }
        })
    }
    /**
     * Required by PurchaseHistoryResponseListener. The history query in onPurchasesUpdated passes
     * its own lambda, so results from that query go to the lambda rather than to this method.
     */
    override fun onPurchaseHistoryResponse(
        billingResult: BillingResult,
        records: MutableList<PurchaseHistoryRecord>?
    ) {


    }


    /**
     * Picks the product type from purchaseType, queries details for all of skuList under that
     * type, and launches the billing flow for the entry whose sku equals purchaseType. For
     * example, purchaseType = skuList[0] gives type SUBS and the flow opens for that ID;
     * skuList[2] gives type INAPP.
     */
    internal fun loadAllSKUs() {
        if (billingClient.isReady) {

            // An empty purchaseType falls back to SUBS. The result is kept in skuType so that
            // onPurchasesUpdated queries history of the same type.
            skuType = if (purchaseType.isEmpty()) {
                BillingClient.SkuType.SUBS
            } else {
                if (purchaseType == skuList[2]) {
                    BillingClient.SkuType.INAPP
                } else {
                    BillingClient.SkuType.SUBS
                }
            }

            val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build()
            // The callback runs asynchronously, after the button's click handler has returned.
            // Nothing is launched when the response is not OK, the list is null or empty, or no
            // returned sku matches purchaseType.
            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                System.out.println(billingResult.debugMessage)
                System.out.println(billingResult.responseCode)
                System.out.println(skuDetailsList?.size)


                if (skuDetailsList != null
                    && billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    && skuDetailsList.isNotEmpty()
                ) {

                    for (it in skuDetailsList) {
                        if (purchaseType.isNotEmpty() && it.sku == purchaseType) {
                            val flowParams =
                                BillingFlowParams.newBuilder().setSkuDetails(it).build()
                            // requireActivity throws if the fragment has been detached by the time
                            // this callback runs.
                            billingClient.launchBillingFlow(requireActivity(), flowParams)
                        }
                    }
                }
            }
        } else {
            // There is no retry and no message to the user, so the tap has no visible effect.
            println("Billing Client not ready")
        }
    }

    /**
     * Receives the outcome of a launched flow. On OK with purchases, each item in PURCHASED state
     * is acknowledged and any other state is skipped; USER_CANCELED shows a toast;
     * ITEM_ALREADY_OWNED queries purchase history and logs each record; other codes are ignored.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {

        if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK && purchases != null) {
            // Shown once per update, before any acknowledgement has completed.
            Helpers.toast("Verifying purchase",requireContext())
            for(j in purchases) {
                if (j.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    continue
                }
                val purchaseToken = j.purchaseToken
                // The product ID is passed on so that acknowledgePurchase can choose which
                // preference key stores it.
                val productType = j.sku

                acknowledgePurchase(purchaseToken,productType)
            }
        }else if(billingResult.responseCode ==  BillingClient.BillingResponseCode.USER_CANCELED) {
            Helpers.toast("Cancelled",requireContext())
        }else if(billingResult.responseCode ==  BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            // Uses skuType from the last loadAllSKUs call, so the history query matches the type
            // of the product just attempted.
            billingClient.queryPurchaseHistoryAsync(skuType) { _, list ->

                if (list != null) {
                    for (record in list) {
                        Log.e("info___", record.originalJson)
                        ConsumeParams.newBuilder()
                            .setPurchaseToken(list[0].purchaseToken)
                            .build()
                    }
                }

            }
        }

    }

    /**
     * Acknowledges one purchase token. Only after an OK result does it set subs_premium, store the
     * product ID, and restart the app at WelcomeActivity.
     */
    private fun acknowledgePurchase(purchaseToken:String, productType:String) {
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->

            Log.e("purch",billingResult.responseCode.toString())
            Log.e("purch",billingResult.debugMessage)
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                return@acknowledgePurchase
            }
            preference.putString("subs_premium","max_user")
            // The third product's ID is stored under product_type_l2 and either of the other two
            // under product_type_my; subs_premium is set in both cases.
            if (productType == "insta_vid_p1_lt2") {
                preference.putString("product_type_l2",productType)

            } else {
                preference.putString("product_type_my",productType)
            }

            Helpers.toast("Purchase successful",requireContext())
            // A restart is needed because the visibility of the purchase and premium entries is
            // decided only when onCreatePreferences runs.
            ProcessPhoenix.triggerRebirth(requireContext(),
                Intent(requireContext(), WelcomeActivity::class.java))
        }
    }

    /**
     * Ends the billing connection that onCreatePreferences started on this fragment's client.
     */
    override fun onDestroy() {
        super.onDestroy()
        billingClient.endConnection()
    }


}
