/*
 * Resyncs the contact graph on realtime update events.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class ContactUpdateHandler(
    private val manager: SupabaseRealtimeConnectionManager,
    private val currentUser: String,
) : FlowCollector<PostgresAction.Update> {
    override suspend fun emit(update: PostgresAction.Update) {
        // The update prefix gives this event a key that no insert event can produce, even when the
        // record text is identical.
        if (manager.deduplicator.accept("contact-update:${update.record}")) {
            manager.syncContactGraph(currentUser)
        }
    }
}
