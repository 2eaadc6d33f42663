/*
 * Gson maps only the JSON "count" number here and ignores any other keys in that object.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class EdgeOwnerToTimelineMedia(
    @SerializedName("count") val count: Int
)
