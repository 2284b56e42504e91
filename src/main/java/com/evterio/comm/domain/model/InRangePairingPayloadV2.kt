/*
 * Defines a serializable record of a peer's identity, public encryption key with fingerprint and
 * algorithm, validity timestamps and a nonce.
 */
package com.evterio.comm.domain.model

import kotlinx.serialization.Serializable

/**
 * When decoding, payloadVersion, keyAlgorithm and keyVersion may be absent and take their
 * defaults; every other field must be present.
 */
@Serializable
data class InRangePairingPayloadV2(
    val payloadVersion: Int = 2,
    val remoteUserId: String,
    val deviceId: String,
    val callsign: String,
    val displayName: String,
    val publicEncryptionKey: String,
    val keyFingerprint: String,
    val keyAlgorithm: String = "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM",
    val keyVersion: Int = 1,
    val issuedAt: Long,
    val expiresAt: Long,
    val pairingNonce: String
)
