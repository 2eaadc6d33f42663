/*
 * Gson reads just the integer count field of this JSON object.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class EdgeMediaPreviewLike(
    @SerializedName("count") val count: Int
)
