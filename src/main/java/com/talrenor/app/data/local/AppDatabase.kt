package com.talrenor.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ChannelEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun channelDao(): ChannelDao

    companion object {
        fun get(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "channels.db").build()
    }
}
