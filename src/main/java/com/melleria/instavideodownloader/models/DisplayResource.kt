/*
 * Gson fills a resource's source URL along with its configured width and height.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class DisplayResource(
    @SerializedName("config_height") val configHeight: Int,
    @SerializedName("config_width") val configWidth: Int,
    @SerializedName("src") val src: String
)
