package com.talrenor.app.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ChannelDao {
    @Query("SELECT * FROM channels ORDER BY createdAt")
    abstract fun getAll(): Flow<List<ChannelEntity>>

    @Query("SELECT * FROM channels ORDER BY createdAt")
    abstract suspend fun getAllOnce(): List<ChannelEntity>

    @Insert
    abstract suspend fun insert(channel: ChannelEntity)

    @Insert
    protected abstract suspend fun insertAll(channels: List<ChannelEntity>)

    @Update
    abstract suspend fun update(channel: ChannelEntity)

    @Delete
    abstract suspend fun delete(channel: ChannelEntity)

    @Query("DELETE FROM channels WHERE id IN (:ids)")
    abstract suspend fun deleteByIds(ids: List<Long>)

    @Query("DELETE FROM channels")
    protected abstract suspend fun deleteAll()

    /** Swaps the whole list in one transaction. */
    @Transaction
    open suspend fun replaceAll(channels: List<ChannelEntity>) {
        deleteAll()
        insertAll(channels)
    }
}
