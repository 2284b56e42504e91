package com.evterio.comm.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Message body is stored only as an encrypted blob.
 * No plaintext content, sender display name, or body columns.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(index = true) val channelId: String,
    @ColumnInfo(index = true) val sender: String,
    val encryptedBody: ByteArray,
    @ColumnInfo(index = true) val timestamp: Long,
    val outgoing: Boolean,
    val status: String,
    val destructTimer: String,
    val replyToId: String? = null,
    val remoteMessageId: String? = null,
    val deliveredAt: Long? = null,
    val readAt: Long? = null,
    val safeErrorCode: String? = null,
    val encryptionVersion: Int = 2,
    @ColumnInfo(index = true) val expiresAt: Long? = null,
    @ColumnInfo(index = true) val editedAt: Long? = null,
    val editRevision: Int = 0,
)
