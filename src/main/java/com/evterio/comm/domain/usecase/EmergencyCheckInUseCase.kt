/*
 * Wraps the emergency check-in so callers can invoke it like a function.
 */
package com.evterio.comm.domain.usecase

import com.evterio.comm.domain.repository.EmergencyRepository
import javax.inject.Inject

class EmergencyCheckInUseCase @Inject constructor(
    private val repository: EmergencyRepository
) {
    /**
     * Passes category and detail straight to the repository, adding no checks or result.
     */
    suspend operator fun invoke(category: String, detail: String) {
        repository.checkIn(category, detail)
    }
}
