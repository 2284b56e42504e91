/*
 * Holds one device's owner, name, model, public keys, fingerprint, key algorithm and version,
 * trust status and last-seen time for serialization.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps properties to snake_case keys; with no defaults, decoding fails unless every
 * field is present.
 */
@Serializable
data class DeviceWriteRow(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("device_model") val deviceModel: String,
    @SerialName("public_key") val publicKey: String,
    @SerialName("public_identity_key") val publicIdentityKey: String,
    @SerialName("key_fingerprint") val keyFingerprint: String,
    @SerialName("key_algorithm") val keyAlgorithm: String,
    @SerialName("key_version") val keyVersion: Int,
    @SerialName("trust_status") val trustStatus: String,
    @SerialName("last_seen_at") val lastSeenAt: String,
)
