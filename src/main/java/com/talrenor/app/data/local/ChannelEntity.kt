package com.talrenor.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A stored channel; serverId is the server's id when it came from a synced list. */
@Entity(tableName = "channels")
data class ChannelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val url: String,
    val logo: String = "",
    val category: String = "",
    val serverId: Long? = null,
    val createdAt: Long = System.currentTimeMillis()
)
