/*
 * Builds the local call identity from the authenticated account's user id and this device's id. It
 * throws instead of returning an incomplete identity.
 */
package com.evterio.comm.calls.integration

import com.evterio.comm.calls.api.LocalCallIdentity
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.remote.SupabaseAuthManager
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CommsCallIdentityProvider @Inject constructor(
    private val auth: SupabaseAuthManager,
    private val localIdentityManager: LocalIdentityManager,
) : CallIdentityProvider {
    override suspend fun currentIdentity(): LocalCallIdentity {
        // Throws `IllegalStateException` when authentication cannot be ensured.
        check(auth.ensureAuthenticated()) { "Calls V2 requires an authenticated Comms account" }
        // Throws `IllegalArgumentException` if no remote user id is available.
        val userId = requireNotNull(auth.remoteUserId()) { "Calls V2 authenticated user id unavailable" }
        val deviceId = localIdentityManager.getOrCreate().deviceId.also {
            // A blank device id is rejected the same way.
            require(it.isNotBlank()) { "Calls V2 device id unavailable" }
        }
        return LocalCallIdentity(userId, deviceId)
    }
}
