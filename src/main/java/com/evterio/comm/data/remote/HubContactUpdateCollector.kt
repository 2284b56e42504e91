/*
 * Turns each hub-contact update into a sync of the manager's contact graph for the current user,
 * passing each event through the shared deduplicator first.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class HubContactUpdateCollector(
    private val manager: SupabaseRealtimeConnectionManager,
    private val currentUser: String
) : FlowCollector<PostgresAction.Update> {
    override suspend fun emit(value: PostgresAction.Update) {
        // The key holds the text of the whole updated record, so a repeated record with identical
        // content produces the same key.
        if (manager.deduplicator.accept("hub-contact-update:${value.record}")) {
            manager.syncContactGraph(currentUser)
        }
    }
}
