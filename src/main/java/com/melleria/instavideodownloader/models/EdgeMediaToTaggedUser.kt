/*
 * Gson-mapped holder for the JSON "edges" array, whose elements stay untyped as Any.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class EdgeMediaToTaggedUser(
    @SerializedName("edges") val edges: List<Any>
)
