/*
 * Gson fills the height and width integers from JSON fields of the same names.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class Dimensions(
    @SerializedName("height") val height: Int,
    @SerializedName("width") val width: Int
)
