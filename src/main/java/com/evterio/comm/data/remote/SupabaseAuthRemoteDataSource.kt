/*
 * Adapts the auth manager to the AuthRemoteDataSource contract: it exposes the manager's state
 * flow and turns the authentication outcome into RemoteResult values. createOrRestoreAccount needs
 * ensureAuthenticated to succeed before it reads the remote user id. Sign-out goes straight to the
 * manager.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.model.SupabaseAuthInfo
import com.evterio.comm.domain.repository.AuthRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow

@Singleton
class SupabaseAuthRemoteDataSource @Inject constructor(
    private val manager: SupabaseAuthManager,
) : AuthRemoteDataSource {
    override val authState: StateFlow<SupabaseAuthInfo> = manager.state

    override suspend fun createOrRestoreAccount(): RemoteResult<String> {
        // A failed authentication is reported as retryable. It uses the manager's last recorded
        // error text when there is one, otherwise a generic message.
        if (!manager.ensureAuthenticated()) {
            return RemoteResult.Failure(
                "AUTHENTICATION_FAILED",
                manager.state.value.lastError ?: "Authentication failed",
                retryable = true,
            )
        }
        // An authenticated session that has no user id is reported as non-retryable, unlike the
        // authentication failure above.
        return manager.remoteUserId()?.let { RemoteResult.Success(it) }
            ?: RemoteResult.Failure(
                "AUTH_USER_MISSING",
                "Authenticated session has no user",
                retryable = false,
            )
    }

    override suspend fun signOutReplacedDevice() {
        manager.signOutReplacedDevice()
    }
}
