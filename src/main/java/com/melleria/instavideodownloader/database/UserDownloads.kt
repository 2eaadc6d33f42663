/*
 * Room row for one saved download, keyed by downloadedFile, so a second row with that key clashes
 * with the first; the carousel entries and the poster details each sit in one JSON column through
 * Converters.
 */
package com.melleria.instavideodownloader.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity (tableName = "user_download_info")
class UserDownloads(
    @PrimaryKey
    @ColumnInfo(name = "downloaded_file")
    var downloadedFile: String,
    @ColumnInfo(name = "created_time")
    val createdTime: String,
    @ColumnInfo(name = "carousel_list")
    val carouselList: List<UserInfoList>? = listOf(),
    @ColumnInfo(name = "response_type")
    val responseType: String,
    @ColumnInfo(name = "file_location")
    val fileLocation: String,
    @ColumnInfo(name = "user_info")
    val userInfo: UserInfo = UserInfo()
)
