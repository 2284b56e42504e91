/*
 * Read-only device contract exposing a Flow of the device list.
 */
package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.Device
import kotlinx.coroutines.flow.Flow

interface DeviceRepository {
    fun devices(): Flow<List<Device>>
}
