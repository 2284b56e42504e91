/*
 * Describes one message attachment: its file locations, transfer status and progress, and
 * view-once state.
 */
package com.evterio.comm.data.local.entity

/**
 * Only the last three fields have defaults, so callers must supply all the others, including the
 * nullable ones.
 */
data class MessageAttachmentEntity(
    val id: String,
    val messageId: String,
    val channelId: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val localUri: String?,
    val encryptedCachePath: String?,
    val storagePath: String?,
    val encryptedSecret: ByteArray?,
    val ciphertextSha256: String?,
    val outgoing: Boolean,
    val status: String,
    val progress: Int,
    val createdAt: Long,
    val safeErrorCode: String? = null,
    val viewOnce: Boolean = false,
    val consumedAt: Long? = null
)
