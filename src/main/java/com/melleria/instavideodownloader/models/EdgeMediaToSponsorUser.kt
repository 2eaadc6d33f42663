/*
 * Gson reads an edges list and keeps each element untyped, as Any.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class EdgeMediaToSponsorUser(
    @SerializedName("edges") val edges: List<Any>
)
