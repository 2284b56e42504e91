/*
 * Resyncs the contact graph on realtime insert events.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class ContactInsertHandler(
    private val manager: SupabaseRealtimeConnectionManager,
    private val currentUser: String,
) : FlowCollector<PostgresAction.Insert> {
    override suspend fun emit(insert: PostgresAction.Insert) {
        // The prefix keeps these keys apart from the update and hub-contact keys that go to the
        // same deduplicator.
        if (manager.deduplicator.accept("contact-insert:${insert.record}")) {
            manager.syncContactGraph(currentUser)
        }
    }
}
