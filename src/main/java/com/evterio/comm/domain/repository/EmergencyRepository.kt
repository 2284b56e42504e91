/*
 * Check-in contract: a Flow of check-ins and a suspend call that records a category and detail.
 */
package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.EmergencyCheckIn
import kotlinx.coroutines.flow.Flow

interface EmergencyRepository {
    fun checkIns(): Flow<List<EmergencyCheckIn>>
    suspend fun checkIn(category: String, detail: String)
}
