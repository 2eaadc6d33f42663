/*
 * Gson reads only the count field from this JSON object.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class EdgeMediaPreviewComment(
    @SerializedName("count") val count: Int
)
