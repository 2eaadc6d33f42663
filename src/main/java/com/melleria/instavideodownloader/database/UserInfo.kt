/*
 * Poster name, caption, post link and profile image URL, stored as a JSON column of UserDownloads;
 * every field has a default value.
 */
package com.melleria.instavideodownloader.database

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "user_info")
 data class UserInfo(
     @ColumnInfo(name = "user_name")
     val userName: String = "",

     @ColumnInfo(name = "user_caption")
     val userCaption: String = "",

     @ColumnInfo(name = "insta_link")
     val instaLink: String = "",

     @ColumnInfo(name = "user_profile_image")
     val userProfileUrl: String = ""


 )
