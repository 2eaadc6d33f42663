/*
 * Gson maps the "edges" array into an untyped List<Any> and parses its elements no further.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class EdgeWebMediaToRelatedMedia(
    @SerializedName("edges") val edges: List<Any>
)
