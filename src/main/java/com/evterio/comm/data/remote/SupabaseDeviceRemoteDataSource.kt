/*
 * Registers the signed-in device's public identity key through a Supabase RPC and lists the user's
 * visible devices, caching accepted rows in TrustedDeviceDao. Each call runs inside safeRemote
 * under a stage name and answers with a RemoteResult. Raw RPC output is decoded by
 * SupabaseResponseDecoder.deviceRows, and every row must pass confirmed() before it is stored or
 * returned.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.data.local.dao.TrustedDeviceDao
import com.evterio.comm.data.local.entity.TrustedDeviceEntity
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.model.trustStatusOf
import com.evterio.comm.domain.repository.DeviceRemoteDataSource
import com.evterio.comm.domain.repository.RemoteDevice
import com.evterio.comm.domain.repository.RemoteResult

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SupabaseDeviceRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val devices: TrustedDeviceDao,
) : DeviceRemoteDataSource {
    /**
     * The checks run cheapest first: local key material, then the auth session, then the user
     * match. No RPC is sent unless all three pass.
     */
    override suspend fun registerCurrentDevice(
        userId: String,
        identity: LocalIdentity,
    ): RemoteResult<RemoteDevice> = safeRemote("DEVICE_REGISTER") {
        // Key and fingerprint must both be non-blank, and this failure is marked non-retryable,
        // unlike the session failures below.
        if (identity.publicIdentityKey.isBlank() || identity.keyFingerprint.isBlank()) {
            return@safeRemote RemoteResult.Failure(
                code = "MISSING_DEVICE_KEY",
                message = "Secure device identity is unavailable",
                retryable = false,
                stage = "DEVICE_REGISTER",
                category = "INVALID_PUBLIC_KEY",
            )
        }
        val currentUserId = client.auth.currentUserOrNull()?.id ?: return@safeRemote RemoteResult.Failure(
            code = "AUTH_USER_MISSING",
            message = "Sign in again to secure this device",
            retryable = true,
            stage = "DEVICE_REGISTER",
            category = "SESSION_EXPIRED",
        )
        // The RPC is only sent when the caller's userId is the signed-in account.
        if (currentUserId != userId) {
            return@safeRemote RemoteResult.Failure(
                code = "DEVICE_USER_MISMATCH",
                message = "Your account changed during device setup",
                retryable = true,
                stage = "DEVICE_REGISTER",
                category = "SESSION_EXPIRED",
            )
        }
        // Only a primary RPC name is given, unlike the listing, which also names a legacy
        // function. The key algorithm and version 1 are constants sent with every registration.
        val result = client.rpcDataCompat(
            primary = "register_current_device_v4",
            params = buildJsonObject {
                put(
                    "p_device",
                    buildJsonObject {
                        put("id", identity.deviceId)
                        put("device_name", identity.deviceName)
                        put("device_model", identity.deviceName)
                        put("public_key", identity.publicIdentityKey)
                        put("key_fingerprint", identity.keyFingerprint)
                        put("key_algorithm", "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM")
                        put("key_version", 1)
                    },
                )
            },
        )
        // A decoder failure becomes a DEVICE_REGISTER failure. A value must hold exactly one row,
        // because singleOrNull gives null for zero rows or for two, and either case ends as
        // DEVICE_RESPONSE_INVALID.
        val row = when (val decoded = SupabaseResponseDecoder.deviceRows(result, "rpc.register_current_device_v4")) {
            is SupabaseDecoded.Failure -> return@safeRemote decoded.toRemoteFailure("DEVICE_REGISTER")
            is SupabaseDecoded.Value -> decoded.value.singleOrNull()
        } ?: return@safeRemote RemoteResult.Failure(
            code = "DEVICE_RESPONSE_INVALID",
            message = "Device setup could not be confirmed",
            retryable = true,
            stage = "DEVICE_REGISTER",
            category = "EMPTY_RESULT",
        )
        // The row reaches the local store only after confirmed() accepts it. A rejected row
        // returns its failure and leaves the store untouched.
        when (val confirmedDevice = confirmed(row, requestedDeviceId = identity.deviceId, requestedUserId = userId)) {
            is RemoteResult.Failure -> confirmedDevice
            is RemoteResult.Success -> {
                val registeredDevice = confirmedDevice.value
                devices.upsert(registeredDevice.entity())
                RemoteResult.Success(registeredDevice.domain())
            }
        }
    }

    /**
     * A device with no local record reads as null, which is outside the Blocked/Revoked set, so it
     * is returned when the server marks it trusted. The server status match ignores case.
     */
    override suspend fun trustedDevices(userId: String): RemoteResult<List<RemoteDevice>> =
        safeRemote("DEVICE_FETCH_FAILED") {
            // The decoder failure is mapped with the DEVICE_FETCH stage, and an empty list passes
            // through as a value.
            val rows = when (
                val decoded = SupabaseResponseDecoder.deviceRows(
                    raw = client.rpcDataCompat(
                        primary = "list_visible_devices_v4",
                        legacy = "list_visible_devices_v2",
                        params = buildJsonObject { put("p_user_id", userId) },
                    ),
                    operation = "rpc.list_visible_devices_v4",
                )
            ) {
                is SupabaseDecoded.Failure -> return@safeRemote decoded.toRemoteFailure("DEVICE_FETCH")
                is SupabaseDecoded.Value -> decoded.value
            }
            // Rows that confirmed() rejects are dropped one by one rather than failing the whole
            // fetch. Each row's own id is passed as the requested id because no single device was
            // asked for.
            val confirmedRows = rows.mapNotNull { row ->
                when (val confirmedDevice = confirmed(
                    row = row,
                    requestedDeviceId = row.id.orEmpty(),
                    requestedUserId = userId,
                )) {
                    is RemoteResult.Failure -> null
                    is RemoteResult.Success -> confirmedDevice.value
                }
            }
            // Devices blocked or revoked locally stay excluded even when the server reports them trusted.
            val trustedRows = confirmedRows.filter { row ->
                row.trustStatus.equals("trusted", ignoreCase = true) &&
                    devices.get(row.id)?.trustStatus !in setOf("Blocked", "Revoked")
            }
            // This must run after the trust filter, which reads the stored local status; upserting
            // first would overwrite a local Blocked or Revoked. Confirmed rows are cached, not only
            // trusted ones, except rows blocked or revoked locally, whose stored status is kept.
            devices.upsertAll(
                confirmedRows
                    .filter { devices.get(it.id)?.trustStatus !in setOf("Blocked", "Revoked") }
                    .map { it.entity() },
            )
            // Only trustedRows reach the caller, so untrusted confirmed rows sit in the store
            // without appearing in the result. With no rows, the result is an empty success.
            RemoteResult.Success(trustedRows.map { it.domain() })
        }

    /**
     * The raw trust string is parsed by trustStatusOf, and the other fields are copied from the
     * row.
     */
    private fun DeviceRow.domain(): RemoteDevice = RemoteDevice(
        id = id,
        userId = userId,
        name = deviceName,
        model = deviceModel,
        publicKey = publicKey,
        fingerprint = keyFingerprint,
        keyAlgorithm = keyAlgorithm,
        keyVersion = keyVersion,
        trustStatus = trustStatusOf(trustStatus),
        lastSeenAt = lastSeenAt,
    )

    /**
     * The stored trust status is the parsed status name rather than the server's raw text, and the
     * model is not stored. createdAt and lastSeenAt both take the current clock on each
     * conversion.
     */
    private fun DeviceRow.entity(): TrustedDeviceEntity = TrustedDeviceEntity(
        id = id,
        ownerId = userId,
        name = deviceName,
        publicKey = publicKey,
        trustStatus = domain().trustStatus.name,
        createdAt = System.currentTimeMillis(),
        keyFingerprint = keyFingerprint,
        keyVersion = keyVersion,
        lastSeenAt = System.currentTimeMillis(),
    )
}
