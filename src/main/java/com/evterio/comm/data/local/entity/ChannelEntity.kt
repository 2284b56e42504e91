/*
 * Defines the Room row stored in the channels table, one row per channel id.
 */
package com.evterio.comm.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Defaults give a new row zero unread and pendingSync true, with the remote ids and sync time null
 * until set.
 */
@Entity(tableName = "channels")
data class ChannelEntity(
    @PrimaryKey val id: String,
    val name: String,
    val secret: Boolean,
    val unread: Int = 0,
    val type: String = "PrivateGroup",
    val description: String = "",
    val ownerId: String = "",
    val createdAt: Long = 0,
    // Sync metadata
    val pendingSync: Boolean = true,
    val remoteConversationId: String? = null,
    val remoteContactId: String? = null,
    val lastRemoteSyncAt: Long? = null
)
