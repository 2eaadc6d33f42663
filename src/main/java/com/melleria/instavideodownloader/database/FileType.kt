/*
 * Pairs a media URL with its type label; both may be omitted.
 */
package com.melleria.instavideodownloader.database

data class FileType(
    val url: String = "",
    val type: String = ""
)
