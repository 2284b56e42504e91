/*
 * Holds one device record decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a payload that omits any of these keys still
 * decodes instead of failing with a MissingFieldException.
 */
@Serializable
data class DeviceReadRow(
    val id: String? = null,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("device_name") val deviceName: String? = null,
    @SerialName("device_model") val deviceModel: String? = null,
    @SerialName("public_key") val publicKey: String? = null,
    @SerialName("key_fingerprint") val keyFingerprint: String? = null,
    @SerialName("key_algorithm") val keyAlgorithm: String? = null,
    @SerialName("key_version") val keyVersion: Int? = null,
    @SerialName("trust_status") val trustStatus: String? = null,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
)
