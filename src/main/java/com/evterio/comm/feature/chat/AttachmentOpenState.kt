/*
 * Models opening an attachment as states: idle, working on one id, ready, or failed with a
 * message.
 */
package com.evterio.comm.feature.chat

sealed interface AttachmentOpenState {
    data object Idle : AttachmentOpenState
    data class Working(val attachmentId: String) : AttachmentOpenState
    /**
     * Ready carries the uri and mime type needed to display it.
     */
    data class Ready(
        val attachmentId: String,
        val uri: String,
        val mimeType: String,
        val viewOnce: Boolean
    ) : AttachmentOpenState
    data class Error(val message: String) : AttachmentOpenState
}
