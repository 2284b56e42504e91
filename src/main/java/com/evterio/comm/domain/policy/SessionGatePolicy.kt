/*
 * Maps auth info to a gate. Active, refreshing or offline-cached sessions sign in only with a
 * remote user id. In-progress states keep loading, and failure or missing configuration signs out.
 */
package com.evterio.comm.domain.policy

import com.evterio.comm.domain.model.SupabaseAuthInfo
import com.evterio.comm.domain.model.SupabaseAuthState

object SessionGatePolicy {
    /**
     * The when has no else branch, so any new auth state must be placed here.
     */
    fun resolve(info: SupabaseAuthInfo): SessionGate = when (info.state) {
        SupabaseAuthState.Authenticated,
        SupabaseAuthState.Refreshing,
        SupabaseAuthState.OfflineWithCachedSession,
        -> if (info.remoteUserId != null && !info.anonymous) {
            SessionGate.SignedIn
        } else {
            // Anonymous or unidentified sessions stay on the loading gate.
            SessionGate.Loading
        }

        SupabaseAuthState.SigningIn,
        SupabaseAuthState.Initializing,
        -> SessionGate.Loading

        SupabaseAuthState.AuthenticationFailed,
        SupabaseAuthState.BackendNotConfigured,
        -> SessionGate.SignedOut
    }
}
