package com.evterio.comm.domain.model

/** Remote auth / backend state (Supabase). */
enum class SupabaseAuthState {
    /**
     * Declaration order fixes ordinal and compareTo; reordering changes both.
     */
    Initializing,
    SigningIn,
    Authenticated,
    Refreshing,
    /** A cached session exists but the backend cannot be reached. */
    OfflineWithCachedSession,
    AuthenticationFailed,
    BackendNotConfigured,
}
