/*
 * One row of the list in VersionModel; Gson maps each JSON key of the same name onto its property.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class Sheet1(
    @SerializedName("priority")
    val priority: Int,
    @SerializedName("version")
    val version: String,
    @SerializedName("sessionId")
    val sessionId: String,
)
