/*
 * Gson reads the "edges" array into typed Edge items, one per entry in the array.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class EdgeSidecarToChildren(
    @SerializedName("edges") val edges: List<Edge>
)
