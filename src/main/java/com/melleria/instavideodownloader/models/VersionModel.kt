/*
 * Top-level Gson model whose "Sheet1" key holds a JSON array of Sheet1 rows.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class VersionModel(
    @SerializedName("Sheet1")
    val sheet1: ArrayList<Sheet1>
)
