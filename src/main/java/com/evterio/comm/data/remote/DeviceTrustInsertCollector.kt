/*
 * Turns each device-trust insert into a contact sync for the current user, passing each event
 * through the manager's shared deduplicator first.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceTrustInsertCollector(
    private val manager: SupabaseRealtimeConnectionManager,
    private val currentUser: String
) : FlowCollector<PostgresAction.Insert> {
    override suspend fun emit(value: PostgresAction.Insert) {
        // The key holds the text of the whole record, so a repeated record with identical content
        // produces the same key.
        if (manager.deduplicator.accept("device-trust-insert:${value.record}")) {
            manager.contacts.syncContacts(currentUser)
        }
    }
}
