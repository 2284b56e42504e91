/*
 * Collects the pairing update flow through one PairingUpdateHandler, typed as a suspend scope
 * function so an instance can be a launch block.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal class PairingUpdatesCollector(
    private val pairingUpdates: Flow<PostgresAction.Update>,
    private val manager: SupabaseRealtimeConnectionManager,
    private val currentUser: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs until the flow ends.
        pairingUpdates.collect(PairingUpdateHandler(manager, currentUser))
    }
}
