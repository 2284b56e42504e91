/*
 * Turns each member insert into a conversation sync for the current user, passing each event
 * through the shared deduplicator first.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class MemberInsertCollector(
    private val manager: SupabaseRealtimeConnectionManager,
    private val currentUser: String
) : FlowCollector<PostgresAction.Insert> {
    override suspend fun emit(value: PostgresAction.Insert) {
        // The key holds the text of the whole inserted record, so a repeated record with identical
        // content produces the same key.
        if (manager.deduplicator.accept("member:${value.record}")) {
            manager.conversations.syncConversations(currentUser)
        }
    }
}
