/*
 * One carousel entry: file name, path, parent folder, media type and position.
 */
package com.melleria.instavideodownloader.database

data class UserInfoList(
    val fName: String = "",
    val fLocation: String = "",
    val fileParentLocation: String,
    val type: String,
    val index: Int
)
