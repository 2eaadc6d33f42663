// Stand-in for Google Mobile Ads' UnifiedNativeAd: the type only (nothing in the app loads ads), with the assets the history list reads.
package com.google.android.gms.ads.formats

import android.graphics.drawable.Drawable

abstract class UnifiedNativeAd {
    abstract class Image {
        abstract val drawable: Drawable?
    }

    abstract val headline: String?
    abstract val callToAction: String?
    abstract val icon: Image?
    abstract val starRating: Double?
}
