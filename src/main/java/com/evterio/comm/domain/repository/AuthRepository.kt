/*
 * Lock-state contract: a StateFlow of whether the app is unlocked, suspend code and pattern
 * unlocks that report success, plus biometric unlock and lock.
 */
package com.evterio.comm.domain.repository

import kotlinx.coroutines.flow.StateFlow

interface AuthRepository {
    val unlocked: StateFlow<Boolean>
    suspend fun unlock(code: String): Boolean
    suspend fun unlockPattern(pattern: String): Boolean
    fun unlockBiometric()
    fun lock()
}
