/*
 * Shared base activity that screens extend to get the toolbar menu, theme setup, Google Play
 * billing and a remote version check. onCreate resets a missing storage path, applies night mode,
 * creates the purchase dialog, changes messaging topics and, only when online, connects billing
 * and fetches the version sheet. Premium state lives in the SharedPref key "subs_premium":
 * checkBilling and acknowledgePurchase write "max_user" or an empty string, and the buy_premium
 * menu item reads it to choose between the purchase and premium dialogs. The purchase dialog
 * records the chosen product in purchaseType, loadAllSKUs launches the billing flow for it, and
 * onPurchasesUpdated acknowledges the result.
 */
package com.melleria.instavideodownloader.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.app.Dialog
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener
import com.shashank.sony.fancydialoglib.Icon
import com.melleria.instavideodownloader.R
import com.melleria.instavideodownloader.models.Sheet1
import com.melleria.instavideodownloader.models.VersionModel
import com.melleria.instavideodownloader.utils.Constants
import com.melleria.instavideodownloader.utils.Helpers
import com.melleria.instavideodownloader.utils.SharedPref
import com.melleria.instavideodownloader.utils.VolleySingleton

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.util.Objects

/**
 * Implements both billing listeners itself, so the client built in setBillClient reports purchase
 * updates here and checkBilling can pass this to queryPurchaseHistoryAsync.
 */
open class BaseActivity : AppCompatActivity(), PurchasesUpdatedListener,
    PurchaseHistoryResponseListener {

    /**
     * Assigned only by setBillClient, which onCreate calls only when online; every other use
     * assumes it has been assigned, and onDestroy wraps endConnection in try for the case it was
     * not.
     */
    lateinit var billingClient: BillingClient
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * One dialog object per activity, created in onCreate, refilled by every purchaseDialog call
     * and dismissed by acknowledgePurchase after a successful purchase.
     */
    lateinit var purDialog: Dialog
    /**
     * Set in onCreate; every read and write uses a safe call, so a null instance turns writes into
     * no-ops.
     */
    var preferences: SharedPref? = null
    /**
     * Set by loadAllSKUs to INAPP or SUBS and read again by the ITEM_ALREADY_OWNED branch of
     * onPurchasesUpdated; stays empty until loadAllSKUs has run.
     */
    private var skuType = ""

    /**
     * Index 2 is the one-time (INAPP) product and indexes 0 and 1 are subscriptions, as decided in
     * loadAllSKUs; acknowledgePurchase matches the index-2 id by literal string.
     */
    val skuList = listOf("insta_vid_p1_m1", "insta_vid_p1_m3", "insta_vid_p1_lt2")
    /**
     * The product the next purchase will buy; purchaseDialog resets it to index 2 on each opening
     * and the row or checkbox taps change it.
     */
    var purchaseType = skuList[2]

    val TAG = "BaseActivity"

    /**
     * Endpoint fetched by checkUpdate; its JSON response is parsed into VersionModel and only the
     * first Sheet1 row is used.
     */
    var updateUrl =
        "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec?id=YOUR_SHEET_ID&sheet=Sheet1"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this

        preferences = SharedPref.getInstance(this)
        // Falls back to Constants.DEFAULT_PATH when no path has been stored yet.
        val storagePath = preferences?.getString(
            "storage_chooser_path",
            Constants.DEFAULT_PATH
        )

        // A stored folder that no longer exists on disk is replaced by the default path in
        // preferences.
        if (storagePath != null) {
            if (!File(storagePath).exists()) {
                this@BaseActivity.preferences?.putString(
                    "storage_chooser_path",
                    Constants.DEFAULT_PATH
                )
            }
        }
        // Night mode is read through a fresh SharedPref instance; the status bar colour is changed
        // only in day mode.
        if (SharedPref.getInstance(context).isNightModeEnabled) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            Helpers.statusBarColorChange(window, this)

            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        // Created here so purDialog is initialised before any menu action can call purchaseDialog.
        purDialog = Dialog(context)
        setToolbar()

        // Runs on every launch: leaves the two older topics and joins "version3", so a device ends
        // up subscribed to that topic alone of the three.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("latest")
        FirebaseMessaging.getInstance().unsubscribeFromTopic("version2")
        FirebaseMessaging.getInstance().subscribeToTopic("version3")

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Both network steps share one try, so an exception in setBillClient also skips
        // checkUpdate; either failure is only logged.
        if (Helpers.isInternetAvailable(applicationContext)) {
            try {
                setBillClient()
                checkUpdate()
            } catch (e: Exception) {
                Log.e(TAG, "onCreate: ", e)

            }
        }
    }


    /**
     * Uses the view with id downloader_toolbar in the current content view as the action bar.
     */
    private fun setToolbar() {
        setSupportActionBar(findViewById(R.id.downloader_toolbar))
        supportActionBar
    }


    /**
     * Builds the client with pending purchases enabled and this activity as purchase listener,
     * then connects asynchronously. Only an OK setup result runs checkBilling, which refreshes the
     * "subs_premium" flag; a disconnect does nothing here, and the buy_premium menu branch calls
     * this method again when the client is not ready.
     */
    protected fun setBillClient() {
        billingClient =
            BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    try {
                        checkBilling()
                    } catch (e: Exception) {
                        Log.e("Billing ", "$e")
                    }
                }

            }

            override fun onBillingServiceDisconnected() {

            }
        })

    }


    /**
     * Refills the shared purDialog on every call, binding fresh views and listeners, and resets
     * purchaseType to the lifetime product before showing. Rows r1 to r3 and checkboxes 1 to 3 act
     * as one single-choice group: tapping a row or its checkbox highlights that row with
     * purchase_item_background, paints the other two with colorSecondaryDark, sets all three
     * amount texts to text_light, checks only the matching box and stores the matching skuList
     * entry. Example: tapping r2 or checkBox2 sets purchaseType to "insta_vid_p1_m3".
     */
    open fun purchaseDialog() {
        purchaseType = skuList[2]
        purDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        purDialog.setContentView(R.layout.purchase_dialog_box)
        val checkBox1: AppCompatCheckBox = purDialog.findViewById(R.id.checkbox_1)
        val checkBox2: AppCompatCheckBox = purDialog.findViewById(R.id.checkbox_2)
        val checkBox3: AppCompatCheckBox = purDialog.findViewById(R.id.checkbox_3)
        val r1 = purDialog.findViewById<RelativeLayout>(R.id.r1)
        val r2 = purDialog.findViewById<RelativeLayout>(R.id.r2)
        val r3 = purDialog.findViewById<RelativeLayout>(R.id.r3)
        val tv1 = purDialog.findViewById<TextView>(R.id.product_amount_1)
        val tv2 = purDialog.findViewById<TextView>(R.id.product_amount_2)
        val tv3 = purDialog.findViewById<TextView>(R.id.product_amount_3)
        val mPurchaseButton = purDialog.findViewById<MaterialButton>(R.id.purchase_btn)
       
         r1.setOnClickListener{
            r1.setBackgroundResource(R.drawable.purchase_item_background)

            // API 23 and above read the colour through Context.getColor; older versions use
            // Resources.getColor, which loads the same colour resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                r2.setBackgroundColor(getColor(R.color.colorSecondaryDark))
                r3.setBackgroundColor(getColor(R.color.colorSecondaryDark))

                tv1.setTextColor(getColor(R.color.text_light))

            } else {
                r2.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                r3.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))

                tv1.setTextColor(resources.getColor(R.color.text_light))

            }
            tv2.setTextColor(ContextCompat.getColor(this, R.color.text_light))
            tv3.setTextColor(ContextCompat.getColor(this, R.color.text_light))

            checkBox1.isChecked = true
            checkBox2.isChecked = false
            checkBox3.isChecked = false

            purchaseType = skuList[0]
        }


         r2.setOnClickListener {
            r2.setBackgroundResource(R.drawable.purchase_item_background)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                r1.setBackgroundColor(getColor(R.color.colorSecondaryDark))
                r3.setBackgroundColor(getColor(R.color.colorSecondaryDark))

                tv2.setTextColor(getColor(R.color.text_light))

            } else {
                r1.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                r3.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))

                tv2.setTextColor(resources.getColor(R.color.text_light))

            }

            tv1.setTextColor(ContextCompat.getColor(this, R.color.text_light))
            tv3.setTextColor(ContextCompat.getColor(this, R.color.text_light))

            checkBox1.isChecked = false
            checkBox2.isChecked = true
            checkBox3.isChecked = false

            purchaseType = skuList[1]
        }


         r3.setOnClickListener {
            r3.setBackgroundResource(R.drawable.purchase_item_background)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                r1.setBackgroundColor(getColor(R.color.colorSecondaryDark))
                r2.setBackgroundColor(getColor(R.color.colorSecondaryDark))

                tv3.setTextColor(getColor(R.color.text_light))
            } else {
                r1.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                r2.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))

                tv3.setTextColor(resources.getColor(R.color.text_light))
            }
         
            tv1.setTextColor(ContextCompat.getColor(this, R.color.text_light))
            tv2.setTextColor(ContextCompat.getColor(this, R.color.text_light))

            checkBox1.isChecked = false
            checkBox2.isChecked = false
            checkBox3.isChecked = true
            purchaseType = skuList[2]
        }

   


        


 // Repeats the row logic so a direct checkbox tap gives the same state. A tap on an already
 // checked box toggles it off first, and setting isChecked to true below checks it again, so one
 // box always stays checked.
 checkBox1.setOnClickListener {
            r1.setBackgroundResource(R.drawable.purchase_item_background)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                r2.setBackgroundColor(getColor(R.color.colorSecondaryDark))
                r3.setBackgroundColor(getColor(R.color.colorSecondaryDark))

                tv1.setTextColor(getColor(R.color.text_light))

            } else {
                r2.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                r3.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))

                tv1.setTextColor(resources.getColor(R.color.text_light))

            }
            tv2.setTextColor(ContextCompat.getColor(this, R.color.text_light))
            tv3.setTextColor(ContextCompat.getColor(this, R.color.text_light))

            checkBox1.isChecked = true
            checkBox2.isChecked = false
            checkBox3.isChecked = false

            purchaseType = skuList[0]
        }


         checkBox2.setOnClickListener {
            r2.setBackgroundResource(R.drawable.purchase_item_background)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                r1.setBackgroundColor(getColor(R.color.colorSecondaryDark))
                r3.setBackgroundColor(getColor(R.color.colorSecondaryDark))

                tv2.setTextColor(getColor(R.color.text_light))

            } else {
                r1.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                r3.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))

                tv2.setTextColor(resources.getColor(R.color.text_light))

            }

            tv1.setTextColor(ContextCompat.getColor(this, R.color.text_light))
            tv3.setTextColor(ContextCompat.getColor(this, R.color.text_light))

            checkBox1.isChecked = false
            checkBox2.isChecked = true
            checkBox3.isChecked = false

            purchaseType = skuList[1]
        }


         checkBox3.setOnClickListener {
            r3.setBackgroundResource(R.drawable.purchase_item_background)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                r1.setBackgroundColor(getColor(R.color.colorSecondaryDark))
                r2.setBackgroundColor(getColor(R.color.colorSecondaryDark))

                tv3.setTextColor(getColor(R.color.text_light))
            } else {
                r1.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))
                r2.setBackgroundColor(resources.getColor(R.color.colorSecondaryDark))

                tv3.setTextColor(resources.getColor(R.color.text_light))
            }
         
            tv1.setTextColor(ContextCompat.getColor(this, R.color.text_light))
            tv2.setTextColor(ContextCompat.getColor(this, R.color.text_light))

            checkBox1.isChecked = false
            checkBox2.isChecked = false
            checkBox3.isChecked = true
            purchaseType = skuList[2]
        }

        // Starts the billing flow for the current purchaseType; the dialog stays open until
        // acknowledgePurchase dismisses it after a successful purchase.
        mPurchaseButton.setOnClickListener {
            try {
                loadAllSKUs()
            } catch (e: Exception) {
                Log.e("MainActivity", "purchaseDialog: $e")
            }
        }
        // The close button cancels the dialog without touching purchaseType or billing state.
        val mCancelButton = purDialog.findViewById<CircleImageView>(R.id.cancel_button)

        mCancelButton.setOnClickListener {
            purDialog.cancel()
        }

        purDialog.show()
    }


    /**
     * Builds a new dialog on each call; onOptionsItemSelected opens it for users whose
     * "subs_premium" flag is already set.
     */
    private fun premiumDialog() {
        val premDialog = Dialog(this)
        premDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        premDialog.setContentView(R.layout.premuim_dialog_box)
        val mCancelButton = premDialog.findViewById<CircleImageView>(R.id.premium_cancel_button)
        mCancelButton.setOnClickListener {
            premDialog.cancel()
        }
        premDialog.show()
    }

    /**
     * Does nothing but print when the client is not connected. The type comes from purchaseType:
     * "insta_vid_p1_lt2" maps to INAPP and any other id to SUBS, while all three ids are sent in
     * the query. The callback launches the billing flow only for the returned detail whose sku
     * equals purchaseType; for example, purchaseType "insta_vid_p1_m1" gives a SUBS query and
     * launches once that id comes back. The purchase outcome then arrives in onPurchasesUpdated.
     */
    fun loadAllSKUs() {
        if (billingClient.isReady) {
            skuType = if (purchaseType.isNotEmpty() && purchaseType == skuList[2])
                BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS

            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(skuType)
                .build()
            billingClient.querySkuDetailsAsync(params) { billingResult: BillingResult, skuDetailsList: List<SkuDetails>? ->
                try {
                    println(billingResult.debugMessage)
                    println(billingResult.responseCode)
                    println(skuDetailsList?.size)

                    // A non-OK result, an empty list or no matching sku ends silently, and any
                    // exception inside the callback is caught without logging.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                        if (skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                            for (skuDetails in skuDetailsList) {
                                if (purchaseType.isNotEmpty()) {

                                    if (skuDetails.sku == purchaseType) {
                                        val billingFlowParams =
                                            BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails)
                                                .build()
                                        billingClient.launchBillingFlow(
                                            this,
                                            billingFlowParams
                                        )
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {

                }
            }
        } else {
            println("Billing Client not ready")
        }
    }


    /**
     * requireNonNull throws if the input method service is unavailable; the keyboard is hidden
     * using the given view's window token.
     */
    private fun hideKeyboard(view: View) {
        val inputMethodManager = Objects.requireNonNull(

            getSystemService(Context.INPUT_METHOD_SERVICE)

        ) as InputMethodManager

        // to hide soft keyboard
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * MenuBuilder is the concrete menu behind the action bar, and enabling optional icons shows
     * icons next to overflow items; returning true displays the inflated menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        val inflater = menuInflater
        inflater.inflate(R.menu.menu, menu)
        return true
    }

    /**
     * Only the settings, share, history, how-to and more-apps items return true directly;
     * buy_premium and rate_us fall through to the super call.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.buy_premium -> {
                // An empty "subs_premium" value means not premium; the !! below requires both
                // preferences and the stored value to be non-null.
                val prodVer = preferences?.getString("subs_premium")?.isEmpty()

                if (prodVer!!) {

                    if (Helpers.isInternetAvailable(this)) {
                        purchaseDialog()
                    } else {
                        val toast = Toast.makeText(this, "No Internet Connection found", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } else {
                    // For a premium user with a disconnected client this reconnects when online,
                    // and the new connection reruns checkBilling; only a connected client opens
                    // the premium dialog.
                    if (!billingClient.isReady) {
                        if (Helpers.isInternetAvailable(this))
                            setBillClient()
                    } else {
                        premiumDialog()
                    }
                }
            }

            R.id.menu_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                return true

            }

            // Shares plain text through a chooser; the store link is built from this app's
            // packageName.
            R.id.menu_share -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                val text = """
                    Download private videos or images from instagram for free by downloading this Instagram private video downloader.
                    इंस्टा प्राइवेट वीडियो डाउनलोडर ऐप को डाउनलोड करके निजी वीडियो या चित्र इंस्टाग्राम से मुफ्त में डाउनलोड करें।
                    https://play.google.com/store/apps/details?id=$packageName
                    """.trimIndent()
                sendIntent.putExtra(Intent.EXTRA_TEXT, text)
                sendIntent.type = "text/plain"
                val shareIntent = Intent.createChooser(sendIntent, "Share")
                startActivity(shareIntent)
                return true
            }

            R.id.downloader_loc -> {
                val intent = Intent(this, HistoryActivity::class.java)
                startActivity(intent)
                return true
            }

            R.id.how_to -> {
                val intent = Intent(this, HowTo::class.java)
                startActivity(intent)
                return true
            }
            R.id.more_apps -> {
                val intent = Intent(this, MoreAppsActivity::class.java)
                startActivity(intent)
                return true
            }

            // No return here, so after the rate prompt control reaches
            // super.onOptionsItemSelected.
            R.id.rate_us -> {
                Helpers.rateUs(this, packageName)
            }
        }

        return super.onOptionsItemSelected(item)

    }

    /**
     * Acknowledges asynchronously; a non-OK response is only logged. On OK it marks the user
     * premium, stores the product id under "product_type_l2" for the lifetime product or
     * "product_type_my" for a subscription, closes the purchase dialog and recreates the activity
     * so onCreate runs again with the new flag.
     */
    private fun acknowledgePurchase(purchaseToken: String, productType: String) {
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            Log.e("purch", responseCode.toString())
            Log.e("purch", debugMessage)
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                preferences?.putString("subs_premium", "max_user")

                if (productType == "insta_vid_p1_lt2")
                    preferences?.putString("product_type_l2", productType)
                else
                    preferences?.putString("product_type_my", productType)
                purDialog.dismiss()
                val toast = Toast.makeText(this, "Purchase successful", Toast.LENGTH_SHORT)
                toast.show()
                this.recreate()
            }

        }
    }

    /**
     * Syncs the premium flag from cached purchases and returns whether the user is premium. A
     * purchased INAPP item wins first; otherwise the flag is cleared and subscriptions are
     * checked. Example: INAPP list empty gives none() true, the flag is cleared, and an empty SUBS
     * list returns false. The history queries send their results to onPurchaseHistoryResponse.
     */
    fun checkBilling(): Boolean {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, this)

        var pur = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
        Log.e("BaseActivity pursize", "${pur?.size}")
         pur = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
        Log.e("BaseActivity pursize", "${pur?.size}")
         pur = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
        if (pur != null && pur.none { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {

            preferences?.putString("subs_premium", "")
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, this)
            val pur2 = billingClient.queryPurchases(BillingClient.SkuType.SUBS).purchasesList
            Log.e("BaseActivity pursize", "${pur2?.size}")
            Log.e(
                "BaseActivity pursize",
                "${billingClient.queryPurchases(BillingClient.SkuType.SUBS).purchasesList}"
            )
            val pu2 = billingClient.queryPurchases(BillingClient.SkuType.SUBS).purchasesList
            // Reaching the lines after this check means the SUBS list holds at least one PURCHASED
            // entry, so the flag is set before acknowledging.
            if (pu2 != null && pu2.none { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                preferences?.putString("subs_premium", "")

                return false
            }
            preferences?.putString("subs_premium", "max_user")

            // first() picks the earliest PURCHASED subscription; with a list of [PENDING,
            // PURCHASED] it takes the second. Any exception here, including NoSuchElementException
            // from first(), falls through to return false after the flag was already set.
            try {
                val p = billingClient.queryPurchases(BillingClient.SkuType.SUBS).purchasesList!!
                    .first { it.purchaseState == Purchase.PurchaseState.PURCHASED }

                if (!p.isAcknowledged) {
                    acknowledgePurchase(p.purchaseToken, p.sku)
                }
                return true
            } catch (e: Exception) {
            }
            return false

        } else {

            // This branch runs only with a non-null INAPP list containing a PURCHASED entry, so
            // get(0) has an element to log.
            Log.e(
                TAG,
                "BaseActivity checkBilling: ${
                    billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList?.get(
                        0
                    )?.originalJson ?: ""
                }"
            )


            preferences?.putString("subs_premium", "max_user")
            return true
        }
    }


    /**
     * Returns versionName with letters and hyphens removed, e.g. "3.1.2-beta" becomes "3.1.2";
     * returns an empty string when the package lookup fails.
     */
    fun getAppVersion(context: Context): String {
        var version = ""
        try {
            val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            version = pInfo.versionName

            try {
                version = version.replace("[a-zA-Z]|-".toRegex(), "")
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e("", "getAppVersion: ", e)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("", "getAppVersion: ", e)

        }
        return version
    }

    /**
     * Sends a Volley GET to updateUrl and parses the JSON into VersionModel with Gson. The first
     * Sheet1 row supplies version, priority and sessionId, and the sessionId is stored as
     * "serverId" whether or not an update is due. Versions are compared as strings for inequality,
     * so any mismatch counts: server "3.2" against app "3.1" with priority 2 opens the blocking
     * dialog, priority 1 opens the optional one, and other priorities do nothing. An empty or
     * missing sheet throws inside the try and is ignored; network errors are only logged.
     */
    private fun checkUpdate() {


        var localArrayList: ArrayList<Sheet1>? = null


        val request =

            JsonObjectRequest(

                Request.Method.GET, updateUrl, null,

                {
                    val gson = Gson()
                    val model = gson.fromJson(it.toString(), VersionModel::class.java)
                    localArrayList = model.sheet1

                    try {
                        val updateModel = localArrayList!![0]



                        val updateVersion = updateModel.version
                        val App_priority = updateModel.priority

                        val serverId = updateModel.sessionId


                        val appversion = getAppVersion(this)
                        Log.e("TAG", "checkUpdate: $appversion")
                        Log.e("TAG", "checkUpdate: $updateVersion")

                        Log.e(TAG, "checkUpdate:  $serverId")
                        preferences?.putString("serverId", serverId)
                        if (updateVersion != appversion) {

                            if (App_priority == 1) {
                                onUpdateNeededFlexible()
                            } else if (App_priority == 2) {
                                onUpdateNeededImmediate()

                            }
                        }

                    } catch (e: Exception) {
                    }

                }, {

                    Log.e("TAG", "checkUpdate: $it")

                })

        VolleySingleton.getInstance(this).addToRequestQueue(request)

    }


    /**
     * Blocking prompt: it cannot be cancelled, Update opens the store and Exit closes every
     * activity in the task through finishAffinity.
     */
    fun onUpdateNeededImmediate() {
        FancyAlertDialog.Builder(this)
            .setTitle("New version available!")
            .setBackgroundColor(Color.parseColor("#F06292"))
            .setMessage("Update type: Critical \n \n  Please update app for seamless experience.")
            .setNegativeBtnText("Exit")
            .setPositiveBtnBackground(Color.parseColor("#F06292"))
            .setPositiveBtnText("Update")
            .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))
            .setAnimation(Animation.POP)
            .isCancellable(false)
            .setIcon(R.drawable.update, Icon.Visible)
            .OnPositiveClicked(object : FancyAlertDialogListener {
                override fun OnClick() {
                    redirectStore()
                }
            })
            .OnNegativeClicked(object : FancyAlertDialogListener {
                override fun OnClick() {
                    finishAffinity()
                }
            })
            .build()
    }

    /**
     * Optional prompt: Update opens the store, while Later runs an empty handler and leaves the
     * app running.
     */
    fun onUpdateNeededFlexible() {
        FancyAlertDialog.Builder(this)
            .setTitle("New version available!")
            .setBackgroundColor(Color.parseColor("#F06292"))
            .setMessage("Please update app for seamless experience.")
            .setNegativeBtnText("Later")
            .setPositiveBtnBackground(Color.parseColor("#F06292"))
            .setPositiveBtnText("Update")
            .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))
            .setAnimation(Animation.POP)
            .isCancellable(false)
            .setIcon(R.drawable.update, Icon.Visible)
            .OnPositiveClicked(object : FancyAlertDialogListener {
                override fun OnClick() {
                    redirectStore()
                }
            })
            .OnNegativeClicked(object : FancyAlertDialogListener {
                override fun OnClick() {

                }
            })
            .build()
    }


    /**
     * Opens the store page for this package. If no app can handle the market URI, startActivity
     * throws ActivityNotFoundException, and the catch closes the task and shows a toast.
     */
    fun redirectStore() {
        try {


            val uri = Uri.parse("market://details?id=$packageName")

            val goToMarket = Intent(Intent.ACTION_VIEW, uri)

            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            startActivity(goToMarket)
        } catch (e: java.lang.Exception) {
            finishAffinity()

            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * endConnection runs inside try because billingClient is unassigned when onCreate ran offline,
     * and reading an unassigned lateinit property throws.
     */
    override fun onDestroy() {
        super.onDestroy()

        try {
            billingClient.endConnection()
        } catch (e: Exception) {

        }
    }

    /**
     * Receives the result of flows launched by loadAllSKUs. On OK with a list it acknowledges each
     * PURCHASED item, skipping pending ones; a cancel shows a toast; ITEM_ALREADY_OWNED queries
     * history for the skuType last set by loadAllSKUs and logs each record's JSON. Any other
     * response code is ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null
        ) {
            val toast = Toast.makeText(this, "Verifying purchase", Toast.LENGTH_SHORT)
            toast.show()
          
            for (purcs in purchases) {
                if (purcs.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    acknowledgePurchase(purcs.purchaseToken, purcs.sku)
                }
            }

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {

            Helpers.toast("Cancelled", this)
            // Handle an error caused by a user cancelling the purchase flow.
        } else if (billingResult.responseCode ==
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
        ) {

            billingClient.queryPurchaseHistoryAsync(skuType, object : PurchaseHistoryResponseListener {
                override fun onPurchaseHistoryResponse(
                    billingResult: BillingResult,
                    mutableList: MutableList<PurchaseHistoryRecord>?
                ) {
                    if (mutableList != null) {
                        for (p in mutableList) {
                            Log.e("info___", p.originalJson)
                        }
                    }
                }


            })

        }
    }

    /**
     * Receives the history queries that checkBilling starts with this listener; the results are
     * not used.
     */
    override fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>?) {

    }


}
