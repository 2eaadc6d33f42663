package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

/**
 * A post without a caption has an empty edges list.
 */
data class EdgeMediaToCaption(
    @SerializedName("edges") val edges: List<EdgeX>
)
