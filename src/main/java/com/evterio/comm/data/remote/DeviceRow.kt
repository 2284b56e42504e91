/*
 * Serializable device record whose camelCase properties map to snake_case column names through
 * SerialName.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If device_model or public_identity_key is missing when decoding, it falls back to deviceName or
 * publicKey; these defaults work only because each is declared after the field it copies.
 */
@Serializable
data class DeviceRow(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("device_model") val deviceModel: String = deviceName,
    @SerialName("public_key") val publicKey: String,
    @SerialName("key_fingerprint") val keyFingerprint: String,
    @SerialName("key_algorithm") val keyAlgorithm: String,
    @SerialName("key_version") val keyVersion: Int,
    @SerialName("trust_status") val trustStatus: String,
    @SerialName("last_seen_at") val lastSeenAt: String,
    @SerialName("public_identity_key") val publicIdentityKey: String = publicKey,
)
