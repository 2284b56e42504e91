package com.evterio.comm.domain.model

/** What the messaging backend status needs to know of the auth session ([SupabaseAuthInfo]). */
interface AuthState {
    val isAuthenticated: Boolean
}
