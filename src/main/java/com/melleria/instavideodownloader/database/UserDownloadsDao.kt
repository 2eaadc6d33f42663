/*
 * Room access to the download history table: it reads the whole history, looks records up by
 * downloaded file name, inserts or replaces, and deletes.
 */
package com.melleria.instavideodownloader.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserDownloadsDao {

    /**
     * Newest first.
     */
    @get:Query("SELECT * FROM user_download_info ORDER BY created_time DESC, rowid DESC")
    val downloadList: List<UserDownloads>

    @Query("SELECT * FROM user_download_info WHERE downloaded_file = :fileName")
    fun findName(fileName: String): UserDownloads

    /**
     * EXISTS yields 0 or 1, which Room reads as false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM user_download_info WHERE downloaded_file = :fileName)")
    fun hasItem(fileName: String): Boolean?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(userDownloads: UserDownloads)

    @Delete
    fun delete(userDownloads: UserDownloads)
}
