/*
 * Remote device contract: register the current device from a LocalIdentity, and fetch a user's
 * trusted devices.
 */
package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.LocalIdentity

interface DeviceRemoteDataSource {
    suspend fun registerCurrentDevice(
        userId: String,
        identity: LocalIdentity,
    ): RemoteResult<RemoteDevice>
    suspend fun trustedDevices(userId: String): RemoteResult<List<RemoteDevice>>
}
