/*
 * Top-level Gson target: the response's "graphql" object maps to Graphql, which in turn holds
 * ShortcodeMedia.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class InstagramModel(
    @SerializedName("graphql") val graphql: Graphql
)
