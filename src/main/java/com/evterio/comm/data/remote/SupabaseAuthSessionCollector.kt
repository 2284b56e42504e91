/*
 * Turns each session status from the auth client into the manager's published state, reading and
 * writing the manager's shared restorationComplete flag and state flow. Authenticated or cached
 * sessions go out through publishSession. Failures overwrite the state only once restoration has
 * completed, so statuses arriving before then are not shown as errors.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.model.SupabaseAuthInfo
import com.evterio.comm.domain.model.SupabaseAuthState

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus

import java.time.Instant

import kotlinx.coroutines.flow.FlowCollector

internal class SupabaseAuthSessionCollector(
    private val manager: SupabaseAuthManager,
) : FlowCollector<SessionStatus> {
    override suspend fun emit(status: SessionStatus) {
        when (status) {
            is SessionStatus.Initializing -> {
                // Once a session has been restored, a later Initializing status is ignored, so it
                // cannot push the state back to Initializing.
                if (!manager.restorationComplete) {
                    manager._state.value = manager._state.value.copy(
                        state = SupabaseAuthState.Initializing,
                        lastError = null,
                    )
                }
            }
            is SessionStatus.Authenticated -> {
                manager.restorationComplete = true
                val expiry = manager.client.auth.currentSessionOrNull()?.expiresAt?.epochSeconds
                // When offline, the && short-circuits and the offline state is chosen without
                // checking freshness. A null expiry is passed to isFresh as it is.
                val state = if (manager.isOnline() && OnlineSessionPolicy.isFresh(expiry, Instant.now().epochSecond)) {
                    SupabaseAuthState.Authenticated
                } else {
                    SupabaseAuthState.OfflineWithCachedSession
                }
                manager.publishSession(state)
            }
            is SessionStatus.RefreshFailure -> {
                val existing = manager.client.auth.currentSessionOrNull()
                if (existing?.user != null) {
                    // A session with a user is still cached; keep it as an offline
                    // session instead of treating this as a logout.
                    manager.restorationComplete = true
                    manager.publishSession(
                        state = SupabaseAuthState.OfflineWithCachedSession,
                        error = "Session refresh delayed; your signed-in session was kept",
                    )
                } else if (manager.restorationComplete) {
                    // Without a cached user, the failure is reported only after restoration and is
                    // dropped before that. The whole info is replaced rather than copied.
                    manager._state.value = SupabaseAuthInfo(
                        state = SupabaseAuthState.AuthenticationFailed,
                        lastError = "Session refresh failed",
                    )
                }
            }
            is SessionStatus.NotAuthenticated -> {
                // While the state is signing in, refreshing or initializing, a NotAuthenticated
                // status is treated as passing and is not reported.
                val interactive = manager._state.value.state in setOf(
                    SupabaseAuthState.SigningIn,
                    SupabaseAuthState.Refreshing,
                    SupabaseAuthState.Initializing,
                )
                if (manager.started && manager.restorationComplete && !interactive) {
                    manager._state.value = SupabaseAuthInfo(
                        state = SupabaseAuthState.AuthenticationFailed,
                        lastError = "No authenticated session",
                    )
                }
            }
        }
    }
}
