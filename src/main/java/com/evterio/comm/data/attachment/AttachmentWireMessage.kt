/*
 * Holds one attachment's file metadata, storage path, ciphertext SHA-256 and secret, plus an
 * optional caption and a view-once flag, as a serializable record.
 */
package com.evterio.comm.data.attachment

import kotlinx.serialization.Serializable

/**
 * Under kotlinx Json's default configuration, properties still at their defaults, such as kind and
 * version, are left out of the encoded output.
 */
@Serializable
data class AttachmentWireMessage(
    val kind: String = "attachment",
    val version: Int = 1,
    val attachmentId: String,
    val displayName: String,
    val mimeType: String,
    val originalSize: Long,
    val storagePath: String,
    val ciphertextSha256: String,
    val secret: AttachmentSecretWire,
    val caption: String? = null,
    val viewOnce: Boolean = false
)
