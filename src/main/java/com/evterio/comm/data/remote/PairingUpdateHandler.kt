/*
 * Forwards each realtime pairing update to the manager, keyed by the record's id.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class PairingUpdateHandler(
    private val manager: SupabaseRealtimeConnectionManager,
    private val currentUser: String,
) : FlowCollector<PostgresAction.Update> {
    override suspend fun emit(update: PostgresAction.Update) {
        // The key is passed on unfiltered here, and a record without an id gives the key
        // update:null.
        manager.handlePairingChange(
            currentUser,
            "update:${update.record["id"]}",
        )
    }
}
