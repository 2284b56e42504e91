/*
 * Resyncs the contact graph on realtime hub contact insert events.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class HubContactInsertHandler(
    private val manager: SupabaseRealtimeConnectionManager,
    private val currentUser: String,
) : FlowCollector<PostgresAction.Insert> {
    override suspend fun emit(insert: PostgresAction.Insert) {
        // Its own prefix keeps these keys apart from plain contact inserts, though both trigger
        // the same sync.
        if (manager.deduplicator.accept("hub-contact-insert:${insert.record}")) {
            manager.syncContactGraph(currentUser)
        }
    }
}
