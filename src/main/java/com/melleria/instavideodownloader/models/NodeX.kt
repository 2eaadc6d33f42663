package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

/**
 * The caption's text.
 */
data class NodeX(
    @SerializedName("text") val text: String
)
