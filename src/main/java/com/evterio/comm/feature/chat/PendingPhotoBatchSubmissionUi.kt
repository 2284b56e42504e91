package com.evterio.comm.feature.chat

/**
 * A photo batch handed to the view model, kept until the send settles so unsent photos stay
 * selected after a failure.
 */
internal data class PendingPhotoBatchSubmissionUi(
    val photos: List<PendingAttachmentUi>,
    val caption: String,
    val replyToId: String?,
)
