package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a row that omits any of these columns still decodes, and
 * callers must handle each value being absent.
 */
@Serializable
data class DeviceRegistrationConfirmationRow(
    val id: String? = null,
    @SerialName("user_id")
    val userId: String? = null,
    @SerialName("trust_status")
    val trustStatus: String? = null,
    @SerialName("revoked_at")
    val revokedAt: String? = null,
    @SerialName("removed_at")
    val removedAt: String? = null,
    @SerialName("device_name")
    val deviceName: String? = null,
    @SerialName("key_fingerprint")
    val keyFingerprint: String? = null,
    @SerialName("key_algorithm")
    val keyAlgorithm: String? = null,
    @SerialName("key_version")
    val keyVersion: Int? = null
)

/**
 * The columns a confirmation reads, in [DeviceRegistrationConfirmationRow] order; the logger
 * records them beside the row count so a schema drift shows in the log.
 */
internal val DEVICE_REGISTRATION_CONFIRMATION_COLUMNS = listOf(
    "id",
    "user_id",
    "trust_status",
    "revoked_at",
    "removed_at",
    "device_name",
    "key_fingerprint",
    "key_algorithm",
    "key_version",
)
