package com.evterio.comm.data.remote

import com.evterio.comm.domain.repository.RemoteResult

object DeviceRegistrationContract {
    suspend fun register(
        existing: DeviceReadRow?,
        upsert: suspend () -> RemoteResult<Unit>,
        confirm: suspend () -> RemoteResult<DeviceRow?>
    ): RemoteResult<DeviceRow?> {
        // Status is matched case-insensitively; with no existing row or status, registration
        // proceeds.
        val status = existing?.trustStatus?.lowercase()
        if (status == "revoked" || status == "blocked") {
            return RemoteResult.Failure(
                "DEVICE_REVOKED",
                "This device registration is $status",
                false,
                "DEVICE_PRECHECK",
                "REVOKED_DEVICE"
            )
        }
        val upsertResult = upsert()
        // A failed upsert is returned unchanged, so confirm never runs.
        if (upsertResult is RemoteResult.Failure) {
            return upsertResult
        }
        return confirm()
    }
}
