/*
 * Writes emergency check-ins through the DAO and streams them back as domain models. Writes and
 * reads meet only through the DAO, so checkIns reflects an insert only when observeAll emits
 * again.
 */
package com.evterio.comm.data.repository

import com.evterio.comm.data.local.dao.EmergencyCheckInDao
import com.evterio.comm.data.local.entity.EmergencyCheckInEntity
import com.evterio.comm.domain.model.EmergencyCheckIn
import com.evterio.comm.domain.repository.EmergencyRepository
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ProdEmergencyRepository @Inject constructor(
    private val dao: EmergencyCheckInDao,
) : EmergencyRepository {

    /**
     * Each call gets a fresh random UUID and the current wall-clock milliseconds, so identical
     * repeated check-ins are stored as separate rows.
     */
    override suspend fun checkIn(category: String, detail: String) {
        dao.insert(
            EmergencyCheckInEntity(
                id = UUID.randomUUID().toString(),
                category = category,
                detail = detail,
                timestamp = System.currentTimeMillis(),
            )
        )
    }

    override fun checkIns(): Flow<List<EmergencyCheckIn>> =
        dao.observeAll().map { list ->
            list.map { EmergencyCheckIn(it.id, it.category, it.detail, it.timestamp) }
        }
}
