/*
 * Immutable snapshot of backend health, covering configuration, auth and session, profile and
 * device sync, realtime, remote counts, and the last sync time, error and diagnostic.
 */
package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.RealtimeState

/**
 * Every field has a default, so BackendStatus() gives an unauthenticated, disconnected state with
 * zero counts and no timestamps.
 */
data class BackendStatus(
    val configured: Boolean = false,
    val authenticated: Boolean = false,
    val remoteUserId: String? = null,
    val sessionStatus: String = "Initializing",
    val profileSynced: Boolean = false,
    val deviceRegistered: Boolean = false,
    val realtimeConnected: Boolean = false,
    val realtimeState: RealtimeState = RealtimeState.Disconnected,
    val incomingPendingRequests: Int = 0,
    val trustedRemoteContacts: Int = 0,
    val remoteConversations: Int = 0,
    val lastSyncAt: Long? = null,
    val lastError: String? = null,
    val lastDiagnostic: SafeDiagnostic? = null,
)
