/*
 * Turns the raw server response to a device upsert confirmation into either a DeviceRow or a
 * RemoteResult.Failure. decodeAndValidate parses the text and normalizes it into a list of row
 * objects. It logs the row count and requires exactly one row before handing it to validate.
 * validate checks identity, revocation, removal and trust status in a fixed order and returns the
 * first failure it finds. Malformed shapes go through invalidResponse, which logs and reports a
 * serialization failure. Every failure produced here has stage DEVICE_CONFIRM and retryable false.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.repository.RemoteResult
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal object DeviceRegistrationConfirmationContract {
    private const val OPERATION = "device.confirm_after_upsert"

    /**
     * expectedDeviceId and expectedUserId must match the single row exactly, and identity supplies
     * fallback values for fields the server leaves blank.
     */
    fun decodeAndValidate(
        raw: String,
        expectedDeviceId: String,
        expectedUserId: String,
        identity: com.evterio.comm.domain.model.LocalIdentity
    ): RemoteResult<DeviceRow> {
        val element = SupabaseResponseDecoder.parse(raw)
        // A lone object becomes a one-row array, and JSON null or a null parse result becomes zero
        // rows, so the count checks below decide those cases. For example, {"id":"d1"} yields one
        // row. Bare primitives such as a string or number are rejected as invalid.
        val array = when (element) {
            is JsonArray -> element
            is JsonObject -> JsonArray(listOf(element))
            JsonNull, null -> JsonArray(emptyList())
            else -> return invalidResponse(raw, "Expected a JSON object or array")
        }
        // A non-object element aborts the whole decode through a non-local return out of map, so
        // [{...}, 5] yields SERIALIZATION rather than partial rows. keyVersion is null unless the
        // text parses as an Int, so "2.0" or "v2" become null.
        val rows = array.map { item ->
            val row = item as? JsonObject ?: return invalidResponse(raw, "Device response row was not an object")
            DeviceRegistrationConfirmationRow(
                id = row.textValue("id"),
                userId = row.textValue("user_id"),
                trustStatus = row.textValue("trust_status"),
                revokedAt = row.textValue("revoked_at"),
                removedAt = row.textValue("removed_at"),
                deviceName = row.textValue("device_name"),
                keyFingerprint = row.textValue("key_fingerprint"),
                keyAlgorithm = row.textValue("key_algorithm"),
                keyVersion = row.textValue("key_version")?.toIntOrNull(),
            )
        }
        // The count is logged before the checks, so zero-row and duplicate outcomes are recorded
        // too.
        DeviceRegistrationConfirmationLogger.log(rowCount = rows.size)
        // Zero rows give DEVICE_NOT_FOUND and two or more give DUPLICATE_DEVICE, whatever ids the
        // rows carry.
        return when {
            rows.isEmpty() -> RemoteResult.Failure(
                code = "DEVICE_NOT_FOUND",
                message = "Device confirmation returned zero rows",
                retryable = false,
                stage = "DEVICE_CONFIRM",
                category = "DEVICE_NOT_FOUND"
            )
            rows.size > 1 -> RemoteResult.Failure(
                code = "DUPLICATE_DEVICE",
                message = "Device confirmation returned duplicate rows",
                retryable = false,
                stage = "DEVICE_CONFIRM",
                category = "DUPLICATE_DEVICE"
            )
            else -> validate(
                confirmation = rows.single(),
                expectedDeviceId = expectedDeviceId,
                expectedUserId = expectedUserId,
                identity = identity
            )
        }
    }

    /**
     * Yields trimmed primitive content, or null when the key is absent, JSON null, an object or
     * array, or empty after trimming. For example, "  " becomes null and " abc " becomes "abc".
     */
    private fun JsonObject.textValue(key: String): String? = (this[key] as? JsonPrimitive)
        ?.contentOrNull
        ?.trim()
        ?.takeIf { value -> value.isNotEmpty() }

    /**
     * On success the row uses the expected ids, already proven equal to the server's, and is
     * stamped with the current time.
     */
    private fun validate(
        confirmation: DeviceRegistrationConfirmationRow,
        expectedDeviceId: String,
        expectedUserId: String,
        identity: com.evterio.comm.domain.model.LocalIdentity
    ): RemoteResult<DeviceRow> {
        // A missing id or user_id also fails here, since null never equals the non-null expected
        // strings.
        if (confirmation.id != expectedDeviceId || confirmation.userId != expectedUserId) {
            return RemoteResult.Failure(
                code = "DEVICE_IDENTITY_MISMATCH",
                message = "Device confirmation did not match the authenticated device",
                retryable = false,
                stage = "DEVICE_CONFIRM",
                category = "DEVICE_IDENTITY_MISMATCH"
            )
        }
        // Any non-blank revoked_at counts, whatever its content. It is checked before removal, so
        // a row with both set reports DEVICE_REVOKED.
        if (confirmation.revokedAt != null) {
            return RemoteResult.Failure(
                code = "DEVICE_REVOKED",
                message = "This device registration has been revoked",
                retryable = false,
                stage = "DEVICE_CONFIRM",
                category = "REVOKED_DEVICE"
            )
        }
        if (confirmation.removedAt != null) {
            return RemoteResult.Failure(
                code = "DEVICE_REMOVED",
                message = "This device registration has been removed",
                retryable = false,
                stage = "DEVICE_CONFIRM",
                category = "REMOVED_DEVICE"
            )
        }
        // Matching is case-insensitive, so "Blocked" fails as blocked. Other values, such as
        // "trusted", pass into the DeviceRow lowercased, and a missing status becomes
        // "unverified".
        val trustStatus = confirmation.trustStatus?.trim()?.lowercase()
        if (trustStatus == "blocked") {
            return RemoteResult.Failure(
                code = "DEVICE_BLOCKED",
                message = "This device registration is blocked",
                retryable = false,
                stage = "DEVICE_CONFIRM",
                category = "BLOCKED_DEVICE"
            )
        }
        // A revoked trust status maps to the same code and category as a revoked_at timestamp.
        if (trustStatus == "revoked") {
            return RemoteResult.Failure(
                code = "DEVICE_REVOKED",
                message = "This device registration has been revoked",
                retryable = false,
                stage = "DEVICE_CONFIRM",
                category = "REVOKED_DEVICE"
            )
        }
        // Blank server values fall back to the local identity or protocol defaults.
        return RemoteResult.Success(
            DeviceRow(
                expectedDeviceId,
                expectedUserId,
                confirmation.deviceName?.ifBlank { null } ?: identity.deviceName,
                identity.deviceName,
                identity.publicIdentityKey,
                confirmation.keyFingerprint?.ifBlank { null } ?: identity.keyFingerprint,
                confirmation.keyAlgorithm?.ifBlank { null } ?: "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM",
                confirmation.keyVersion ?: 1,
                trustStatus ?: "unverified",
                Instant.now().toString()
            )
        )
    }

    /**
     * The exception is never thrown, and only its class name reaches the log line.
     */
    private fun invalidResponse(raw: String, reason: String): RemoteResult<DeviceRow> {
        val error = IllegalArgumentException(reason)
        DeviceRegistrationConfirmationLogger.log(raw = raw, error = error)
        return RemoteResult.Failure(
            code = "SERIALIZATION",
            message = "Device setup returned an invalid response",
            retryable = false,
            stage = "DEVICE_CONFIRM",
            category = "SERIALIZATION"
        )
    }
}
