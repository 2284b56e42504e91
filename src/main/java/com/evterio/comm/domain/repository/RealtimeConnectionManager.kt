package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.RealtimeState
import kotlinx.coroutines.flow.StateFlow

/**
 * state is a StateFlow, so a new collector receives the current state at once.
 */
interface RealtimeConnectionManager {
    /** État de connexion temps réel observable. */
    val state: StateFlow<RealtimeState>

    /** Démarre/rétablit la session temps réel. */
    suspend fun connect()

    /** Coupe la session temps réel. */
    suspend fun disconnect()
}
