/*
 * Loading the active snapshot may yield null, and clearing is keyed by a call id.
 */
package com.evterio.comm.calls.api

import com.evterio.comm.calls.state.CallSnapshot

/**
 * Persists the active call snapshot.
 */
interface CallSessionRepository {
    suspend fun loadActive(): CallSnapshot?
    suspend fun persist(snapshot: CallSnapshot)
    suspend fun clear(callId: String)
}
