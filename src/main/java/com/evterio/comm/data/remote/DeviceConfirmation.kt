package com.evterio.comm.data.remote

import com.evterio.comm.domain.repository.RemoteResult

/**
 * Accepts a device row from the server only when it is the device that was asked for: the id and
 * the owner must match the request, and the row must carry a public key to encrypt for. Blank
 * optional columns take the same protocol defaults as registration. The trust status is passed on
 * as sent, so callers still decide what a blocked or revoked device means for them.
 */
internal fun confirmed(
    row: DeviceReadRow,
    requestedDeviceId: String,
    requestedUserId: String,
): RemoteResult<DeviceRow> {
    val id = row.id
    if (id.isNullOrBlank() || id != requestedDeviceId || row.userId != requestedUserId) {
        return RemoteResult.Failure(
            code = "DEVICE_IDENTITY_MISMATCH",
            message = "Device confirmation did not match the requested device",
            retryable = false,
            stage = "DEVICE_CONFIRM",
            category = "DEVICE_IDENTITY_MISMATCH",
        )
    }
    val publicKey = row.publicKey?.takeIf { it.isNotBlank() } ?: return RemoteResult.Failure(
        code = "MISSING_DEVICE_KEY",
        message = "Device has no public key",
        retryable = false,
        stage = "DEVICE_CONFIRM",
        category = "INVALID_PUBLIC_KEY",
    )
    return RemoteResult.Success(
        DeviceRow(
            id = id,
            userId = requestedUserId,
            deviceName = row.deviceName.orEmpty(),
            deviceModel = row.deviceModel ?: row.deviceName.orEmpty(),
            publicKey = publicKey,
            keyFingerprint = row.keyFingerprint.orEmpty(),
            keyAlgorithm = row.keyAlgorithm ?: "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM",
            keyVersion = row.keyVersion ?: 1,
            trustStatus = row.trustStatus ?: "unverified",
            lastSeenAt = row.lastSeenAt.orEmpty(),
        ),
    )
}
