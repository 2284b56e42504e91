/*
 * Delegates unlocking to AuthRepository and returns its Boolean answer for the given code
 * unchanged.
 */
package com.evterio.comm.domain.usecase

import com.evterio.comm.domain.repository.AuthRepository
import javax.inject.Inject

class UnlockUseCase @Inject constructor(private val repository: AuthRepository) {
    suspend operator fun invoke(code: String): Boolean = repository.unlock(code)
}
