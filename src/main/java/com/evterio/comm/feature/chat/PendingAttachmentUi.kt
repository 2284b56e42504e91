package com.evterio.comm.feature.chat

/**
 * A file picked in the composer and not sent yet. uri is the content URI the picker returned;
 * sizeBytes is the size the provider reported.
 */
data class PendingAttachmentUi(
    val uri: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
)

/**
 * A single attachment handed to the view model, kept until the send settles so a failure can put
 * the file, caption, view-once flag and reply back into the composer.
 */
internal data class PendingAttachmentSubmissionUi(
    val attachment: PendingAttachmentUi,
    val caption: String,
    val viewOnce: Boolean,
    val replyToId: String?,
)
