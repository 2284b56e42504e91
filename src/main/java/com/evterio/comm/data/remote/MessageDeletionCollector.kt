/*
 * Turns each inserted message-deletion row from a realtime stream into a resync of deleted
 * messages, and only does so when the manager's deduplicator accepts a key built from the row's
 * message id.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class MessageDeletionCollector(
    private val manager: SupabaseRealtimeConnectionManager,
) : FlowCollector<PostgresAction.Insert> {
    override suspend fun emit(value: PostgresAction.Insert) {
        val messageId = value.record["message_id"]?.jsonPrimitive?.contentOrNull
        if (manager.deduplicator.accept("message-delete:$messageId")) {
            manager.messages.syncDeletedMessages()
        }
    }
}
