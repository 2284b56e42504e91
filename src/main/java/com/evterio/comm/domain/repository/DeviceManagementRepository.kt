/*
 * Device management contract: flows of your own devices and a contact's devices, plus suspend
 * rename, revoke, remove and trust calls that return RemoteResult.
 */
package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.model.TrustedDevice
import kotlinx.coroutines.flow.Flow

interface DeviceManagementRepository {
    fun myDevices(): Flow<List<TrustedDevice>>
    fun contactDevices(remoteUserId: String): Flow<List<TrustedDevice>>
    /**
     * Only the current device can be renamed, because this interface takes no device id here.
     */
    suspend fun renameCurrentDevice(name: String): RemoteResult<Unit>
    suspend fun revokeDevice(deviceId: String): RemoteResult<Unit>
    suspend fun removeRevokedDevice(deviceId: String): RemoteResult<Unit>
    suspend fun setContactDeviceTrust(deviceId: String, status: TrustStatus): RemoteResult<Unit>
}
