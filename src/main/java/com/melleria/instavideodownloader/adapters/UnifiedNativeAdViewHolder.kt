/*
 * Holds one native ad row for a RecyclerView. On creation it looks up the ad view and registers
 * its headline, action button, icon and rating views with it. A layout without ad_view leaves
 * adView null, and nothing is registered.
 */
package com.melleria.instavideodownloader.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.melleria.instavideodownloader.R

/**
 * An ad row of ad_unified_b, with the ad view's asset views registered.
 */
class UnifiedNativeAdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val adView: UnifiedNativeAdView? = view.findViewById(R.id.ad_view)

    init {
        adView?.let {
            it.headlineView = it.findViewById(R.id.ad_headline)
            it.callToActionView = it.findViewById(R.id.ad_call_to_action)
            it.iconView = it.findViewById(R.id.ad_app_icon)
            it.starRatingView = it.findViewById(R.id.ad_stars)
        }
    }
}
