package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

/**
 * One child of a carousel.
 */
data class Edge(
    @SerializedName("node") val node: Node
)
