/*
 * Holds one photo's local URI, display name, MIME type and byte size.
 */
package com.evterio.comm.feature.chat

data class PhotoBatchItem(
    val localUri: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
)
