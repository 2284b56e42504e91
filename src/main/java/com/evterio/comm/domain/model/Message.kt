/*
 * Describes one immutable chat message within a channel.
 */
package com.evterio.comm.domain.model

/**
 * The optional fields stay null until delivery, reading, an error or an edit fills them;
 * editRevision starts at 0 and encryptionVersion defaults to 2.
 */
data class Message(
    val id: String,
    val channelId: String,
    val sender: String,
    val body: String,
    val timestamp: Long,
    val outgoing: Boolean,
    val status: MessageStatus,
    val destructTimer: DestructTimer = DestructTimer.Off,
    val replyToId: String? = null,
    val remoteMessageId: String? = null,
    val deliveredAt: Long? = null,
    val readAt: Long? = null,
    val safeErrorCode: String? = null,
    val encryptionVersion: Int = 2,
    val editedAt: Long? = null,
    val editRevision: Int = 0,
)
