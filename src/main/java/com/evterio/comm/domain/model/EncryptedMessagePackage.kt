/*
 * Bundles ciphertext and nonce with envelopes keyed by string, and encryptionVersion defaults to
 * 2.
 */
package com.evterio.comm.domain.model

data class EncryptedMessagePackage(
    val ciphertext: ByteArray,
    val nonce: ByteArray,
    val envelopes: Map<String, ByteArray>,
    val encryptionVersion: Int = 2,
)
