package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

/**
 * A carousel child: a video has video_url, every child has display_url.
 */
data class Node(
    @SerializedName("id")
    val id: String,
    @SerializedName("is_video")
    val isVideo: Boolean,
    @SerializedName("video_url")
    val videoUrl: String,
    @SerializedName("display_url")
    val displayUrl: String
)
