/*
 * Gson reads a single integer count field from this JSON object.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class EdgeMediaToParentComment(
    @SerializedName("count") val count: Int
)
