/*
 * Immutable value bundling an attachment's id, URI, MIME type and view-once flag.
 */
package com.evterio.comm.data.repository

data class AttachmentOpenTarget(
    val attachmentId: String,
    val uri: String,
    val mimeType: String,
    val viewOnce: Boolean
)
