/*
 * Same shape as EdgeMediaToTaggedUser: Gson reads the "edges" array into an untyped List<Any>.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class EdgeMediaToTaggedUserX(
    @SerializedName("edges") val edges: List<Any>
)
