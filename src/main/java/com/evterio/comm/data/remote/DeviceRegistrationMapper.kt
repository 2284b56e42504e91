/*
 * Maps a local identity and a user id into a device write row, fixing the key algorithm, key
 * version 1 and trusted status.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.model.LocalIdentity

object DeviceRegistrationMapper {
    /**
     * The device name also fills deviceModel, and the one public identity key fills both key
     * columns.
     */
    fun row(identity: LocalIdentity, userId: String, now: String): DeviceWriteRow = DeviceWriteRow(
        id = identity.deviceId,
        userId = userId,
        deviceName = identity.deviceName,
        deviceModel = identity.deviceName,
        publicKey = identity.publicIdentityKey,
        publicIdentityKey = identity.publicIdentityKey,
        keyFingerprint = identity.keyFingerprint,
        keyAlgorithm = "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM",
        keyVersion = 1,
        trustStatus = "trusted",
        lastSeenAt = now,
    )
}
