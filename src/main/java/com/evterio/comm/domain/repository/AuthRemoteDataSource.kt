/*
 * Remote auth contract: create or restore an account, observe auth state through a StateFlow, and
 * sign out a replaced device, which by default does nothing.
 */
package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.SupabaseAuthInfo
import kotlinx.coroutines.flow.StateFlow

interface AuthRemoteDataSource {
    suspend fun createOrRestoreAccount(): RemoteResult<String>
    suspend fun signOutReplacedDevice() = Unit
    val authState: StateFlow<SupabaseAuthInfo>
}
