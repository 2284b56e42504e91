package com.evterio.comm.feature.chat

/**
 * Private to this file, so no other file can construct it.
 */
private data class PendingPhotoBatchSubmissionUi(
    val photos: List<PendingAttachmentUi>,
    val caption: String,
    val replyToId: String?,
)
