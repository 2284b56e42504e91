/*
 * Hands each inserted pairing row to the manager's pairing handler, along with the user this
 * collector was built for, tagged with the row's id.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class PairingInsertCollector(
    private val manager: SupabaseRealtimeConnectionManager,
    private val currentUser: String,
) : FlowCollector<PostgresAction.Insert> {
    override suspend fun emit(value: PostgresAction.Insert) {
        val recordId = value.record["id"]
        manager.handlePairingChange(currentUser, "insert:$recordId")
    }
}
