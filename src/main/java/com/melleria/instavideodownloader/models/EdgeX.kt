/*
 * Gson reads one edge, whose node holds a caption's text.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class EdgeX(
    @SerializedName("node") val node: NodeX
)
