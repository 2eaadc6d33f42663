/*
 * Room database for downloaded posts that stores list and UserInfo columns through Converters;
 * getDatabase builds it once per process.
 */
package com.melleria.instavideodownloader.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [UserDownloads::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class UserDownloadDB: RoomDatabase(){

    abstract fun userDownloadDao(): UserDownloadsDao

    companion object{
        @Volatile
        private var Instance: UserDownloadDB? = null

        fun getDatabase(context: Context): UserDownloadDB{
            // The lock-free volatile read returns the built instance; the repeat check inside
            // synchronized keeps racing threads from building two.
            return Instance ?:
            synchronized(this){
                Instance ?: Room.databaseBuilder(context.applicationContext,UserDownloadDB::class.java,
                    "user_historyDb").build().also { Instance = it }
            }
        }

    }
}
