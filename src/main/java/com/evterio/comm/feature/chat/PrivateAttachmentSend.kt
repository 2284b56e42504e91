package com.evterio.comm.feature.chat

/**
 * Private to this file; equality compares URI, name, MIME type and size.
 */
private data class PrivateAttachmentSend(
    val uri: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
)
