/*
 * Defines a Room table row, keyed by id, that points to a message by messageId and records attempt
 * count, last error code and next-attempt time.
 */
package com.evterio.comm.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A new row needs only id, messageId and createdAt, since it otherwise starts with zero attempts,
 * nextAttemptAt 0 and permanentFailure false.
 */
@Entity(tableName = "outbox_messages")
data class OutboxMessageEntity(
    @PrimaryKey val id: String,
    val messageId: String,
    val attempts: Int = 0,
    val createdAt: Long,
    val lastErrorCode: String? = null,
    val nextAttemptAt: Long = 0L,
    val permanentFailure: Boolean = false,
)
