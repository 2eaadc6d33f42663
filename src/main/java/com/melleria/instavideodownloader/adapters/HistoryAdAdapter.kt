/*
 * Shows a mixed RecyclerView list in which each element is either a downloaded-item record
 * (UserDownloads) or a loaded UnifiedNativeAd, and picks the row layout from the element's runtime
 * type. getItemViewType inspects the element at a position, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder casts that same element again. The list must therefore not
 * change between these calls without a matching notify. History rows load the profile picture with
 * Picasso and the downloaded file with Glide, and send taps to the HistoryAdClickListener supplied
 * by the caller.
 */
package com.melleria.instavideodownloader.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.squareup.picasso.Picasso
import com.melleria.instavideodownloader.R
import com.melleria.instavideodownloader.database.UserDownloads

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

/**
 * mRecyclerViewItems may be null, and then the list is empty; a non-null list must hold only
 * UserDownloads and UnifiedNativeAd objects, because anything that is not an ad is cast to
 * UserDownloads when bound. historyAdClickListener is dereferenced with !! inside the click
 * handlers, so it may be null only if no history row is ever tapped.
 */
class HistoryAdAdapter(
    val context: Context,
    private val mRecyclerViewItems: ArrayList<Any>?,
    private val historyAdClickListener: HistoryAdClickListener?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type codes returned by getItemViewType and compared in both onCreateViewHolder and
     * onBindViewHolder; they only need to differ from each other.
     */
    private val HISTORY_TYPE = 0
    private val NATIVE_AD_TYPE = 1

    /**
     * Inflates ad_unified_b for ad rows and history_item_layout for every other code, so an
     * unknown code also gets a history row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      val holder: RecyclerView.ViewHolder
        if (viewType == NATIVE_AD_TYPE) {
            val adUnified =
                LayoutInflater.from(parent.context).inflate(R.layout.ad_unified_b, parent, false)
            holder =  UnifiedNativeAdViewHolder(adUnified)
        } else if (viewType == HISTORY_TYPE) {
           val history =
                LayoutInflater.from(parent.context).inflate(R.layout.history_item_layout, parent, false)
            holder =  HistoryViewHolder(history)
        } else {
            val history =
                LayoutInflater.from(parent.context).inflate(R.layout.history_item_layout, parent, false)
            holder = HistoryViewHolder(history)
        }
      return holder
    }

    /**
     * Looks up each child view once, when the row is created, so binding does not repeat
     * findViewById; every lookup is asserted non-null, so history_item_layout must contain all six
     * ids or creating the holder throws.
     */
    class HistoryViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val historyUserName = itemView.findViewById<TextView>(R.id.history_user_name)!!
        val historyUserCaption = itemView.findViewById<TextView>(R.id.history_user_caption)!!
        val historyUserProfileIcon = itemView.findViewById<CircleImageView>(R.id.history_user_icon)!!
        val imageType = itemView.findViewById<ImageView>(R.id.history_image_slide_car)!!
        val historyDownloadedImages =
            itemView.findViewById<ImageView>(R.id.history_downloaded_images)!!
        val historyOptions = itemView.findViewById<ImageView>(R.id.history_options)!!
    }

    /**
     * Works out the view type again from the element instead of from the holder, then casts the
     * holder to match; the click lambdas capture pos as it was at bind time, and that value is
     * what the listener receives.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val viewType = getItemViewType(pos)
        if (viewType == NATIVE_AD_TYPE) {
            val nativeAd = mRecyclerViewItems!![pos] as UnifiedNativeAd
            val adView=(holder as UnifiedNativeAdViewHolder).adView!!
            populateNativeAdView(nativeAd,adView)
        } else if (viewType == HISTORY_TYPE) {
            val userHistory = mRecyclerViewItems?.get(pos) as UserDownloads
            val userName = userHistory.userInfo.userName
            val profileUrl = userHistory.userInfo.userProfileUrl
            val caption = userHistory.userInfo.userCaption
            val historyHolder = holder as HistoryViewHolder
            // Picasso loads the remote profile image asynchronously into the circular view; Glide
            // below loads the local downloaded file, centre-cropped.
            Picasso.get().load(profileUrl).into(historyHolder.historyUserProfileIcon)
            historyHolder.historyUserName.text = userName
            historyHolder.historyUserCaption.text = caption

            Glide.with(context).load(userHistory.fileLocation).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(historyHolder.historyDownloadedImages)

            val responseType = userHistory.responseType

            // Picks the type badge from the response type string: GraphImage shows the image icon,
            // GraphVideo the video icon and GraphSidecar the photo-library icon; any other value
            // leaves imageType untouched.
            when (responseType) {
                "GraphImage" -> {
                    historyHolder.imageType.visibility = View.VISIBLE
                    historyHolder.imageType.setBackgroundResource(R.drawable.ic_image)
                }
                "GraphVideo" -> {
                    historyHolder.imageType.visibility = View.VISIBLE
                    historyHolder.imageType.setBackgroundResource(R.drawable.ic_video)
                }
                "GraphSidecar" -> {
                    historyHolder.imageType.visibility = View.VISIBLE
                    historyHolder.imageType.setBackgroundResource(R.drawable.ic_photo_library_black_24dp)
                }
            }

            // Both handlers pass the bound position, this holder and the record to the listener,
            // which decides what a row tap and an options-button tap do.
            historyHolder.itemView.setOnClickListener {
                historyAdClickListener!!.itemViewClickListener(pos, historyHolder, userHistory)
            }
            historyHolder.historyOptions.setOnClickListener {
                historyAdClickListener!!.moreOptionsClickListener(pos, historyHolder, userHistory)
            }
        } else {
            val userHistory = mRecyclerViewItems?.get(pos) as UserDownloads
            val userName = userHistory.userInfo.userName
            val profileUrl = userHistory.userInfo.userProfileUrl
            val caption = userHistory.userInfo.userCaption
            val historyHolder = holder as HistoryViewHolder
            Picasso.get().load(profileUrl).into(historyHolder.historyUserProfileIcon)
            historyHolder.historyUserName.text = userName
            historyHolder.historyUserCaption.text = caption

            Glide.with(context).load(userHistory.fileLocation).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(historyHolder.historyDownloadedImages)

            if (userHistory.responseType == "GraphSidecar")
                historyHolder.imageType.visibility = View.VISIBLE

            historyHolder.itemView.setOnClickListener {
                historyAdClickListener!!.itemViewClickListener(pos, historyHolder, userHistory)
            }
            historyHolder.historyOptions.setOnClickListener {
                historyAdClickListener!!.moreOptionsClickListener(pos, historyHolder, userHistory)
            }
        }//else end
    }//onBind end

    /**
     * A null list counts as zero rows, so RecyclerView never asks for any position.
     */
    override fun getItemCount(): Int {
        return if (mRecyclerViewItems != null) mRecyclerViewItems.size else 0
    }

    /**
     * Any element that is not a UnifiedNativeAd is reported as a history row; the !! would throw
     * on a null list, but getItemCount returns 0 in that case, so RecyclerView does not call this.
     */
    override fun getItemViewType(position: Int): Int {
        val recyclerViewItem = mRecyclerViewItems!![position]
        if (recyclerViewItem is UnifiedNativeAd) {
            return NATIVE_AD_TYPE
        }
        return HISTORY_TYPE
    }
    /**
     * Implemented by the screen that owns the list; only history rows call it, and ad rows never
     * do.
     */
    interface HistoryAdClickListener {
        fun itemViewClickListener(
            pos: Int,
            holder: HistoryViewHolder,
            downloads: UserDownloads
        )

        fun moreOptionsClickListener(
            pos: Int,
            holder: HistoryViewHolder,
            downloads: UserDownloads
        )

    }

    /**
     * Fills the headline and call-to-action text, then the optional icon and star rating. A
     * missing value hides its view with INVISIBLE, which keeps the view's space; for example, an
     * ad with no rating leaves a blank gap where the stars would be. The ad view's headline,
     * call-to-action, icon and rating views are cast to TextView, Button, ImageView and RatingBar,
     * so they must be of those types.
     */
    private fun populateNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        val headlineView = adView.headlineView as TextView
        headlineView.text = nativeAd.headline
        val callToActionView = adView.callToActionView as Button
        callToActionView.text = nativeAd.callToAction
        val icon = nativeAd.icon
        if (icon == null) {
            adView.iconView.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }
        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }
        // setNativeAd is called last, after the asset views are filled, and hands the ad object to
        // the view.
        adView.setNativeAd(nativeAd)
    }
}
