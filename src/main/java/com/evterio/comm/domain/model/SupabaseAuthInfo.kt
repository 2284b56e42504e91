package com.evterio.comm.domain.model

/**
 * Defaults: Initializing, anonymous, with no remote user or session expiry.
 */
data class SupabaseAuthInfo(
    val state: SupabaseAuthState = SupabaseAuthState.Initializing,
    val remoteUserId: String? = null,
    val sessionExpiresAtEpochSeconds: Long? = null,
    val anonymous: Boolean = true,
    /** Last error message, if any. */
    val lastError: String? = null,
) : AuthState {
    /** A signed-in, non-anonymous session, as BackendStatusFlow counts it. */
    override val isAuthenticated: Boolean get() = !anonymous && state == SupabaseAuthState.Authenticated
}
