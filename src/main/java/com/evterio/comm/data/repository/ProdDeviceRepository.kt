/*
 * Maps each DAO emission of stored trusted devices to domain Device models.
 */
package com.evterio.comm.data.repository

import com.evterio.comm.data.local.dao.TrustedDeviceDao
import com.evterio.comm.domain.model.Device
import com.evterio.comm.domain.repository.DeviceRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ProdDeviceRepository @Inject constructor(
    private val dao: TrustedDeviceDao,
) : DeviceRepository {

    /**
     * Trust is true only for the exact string "Trusted", so other casing gives false, and the last
     * flag is always false.
     */
    override fun devices(): Flow<List<Device>> =
        dao.observeAll().map { list ->
            list.map { Device(it.id, it.name, it.trustStatus == "Trusted", false) }
        }
}
