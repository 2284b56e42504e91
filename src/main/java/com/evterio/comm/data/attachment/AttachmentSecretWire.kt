/*
 * A key and nonce held as strings, written as JSON by AttachmentCodec.
 */
package com.evterio.comm.data.attachment

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentSecretWire(
    val key: String,
    val nonce: String,
)
