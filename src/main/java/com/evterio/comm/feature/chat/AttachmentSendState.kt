/*
 * Models sending attachments as states covering single sends and batches, each able to end queued
 * or in error.
 */
package com.evterio.comm.feature.chat

sealed interface AttachmentSendState {
    data object Idle : AttachmentSendState
    data object Preparing : AttachmentSendState
    data object Queued : AttachmentSendState
    data class BatchQueued(val count: Int) : AttachmentSendState
    data class Error(val message: String) : AttachmentSendState
    /**
     * BatchError pairs a queued count with an error message.
     */
    data class BatchError(val queuedCount: Int, val message: String) : AttachmentSendState
}
