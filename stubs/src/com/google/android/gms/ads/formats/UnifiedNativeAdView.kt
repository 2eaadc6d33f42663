// Stand-in for Google Mobile Ads' UnifiedNativeAdView: a FrameLayout (usable in layout XML) holding the asset views
// that the ad row's holder sets and the history list fills.
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class UnifiedNativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    lateinit var headlineView: View
    lateinit var callToActionView: View
    lateinit var iconView: View
    lateinit var starRatingView: View

    /** Nothing to register: no ad is ever loaded or clicked here. */
    fun setNativeAd(ad: UnifiedNativeAd) {
    }
}
