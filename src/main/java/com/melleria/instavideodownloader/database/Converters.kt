package com.melleria.instavideodownloader.database

import androidx.room.TypeConverter

import com.google.gson.Gson

/**
 * Lets Room keep the carousel list and UserInfo as JSON text, one column each. A single post has
 * no carousel list: it is kept as "null" and read back as null.
 */
class Converters {

    @TypeConverter
    fun listToJson(value: List<UserInfoList>?): String = Gson().toJson(value)

    @TypeConverter
    fun jsonToList(value: String) = Gson().fromJson(value, Array<UserInfoList>::class.java)?.toList()

    @TypeConverter
    fun convertUserInfo(value: UserInfo): String = Gson().toJson(value)

    @TypeConverter
    fun convertToUserInfo(value: String) = Gson().fromJson(value, UserInfo::class.java)

}
