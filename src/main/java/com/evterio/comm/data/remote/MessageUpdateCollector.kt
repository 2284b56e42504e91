/*
 * Resyncs a single message whenever its row is updated, skipping rows with a blank id and any
 * event whose key the manager's deduplicator does not accept.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class MessageUpdateCollector(
    private val manager: SupabaseRealtimeConnectionManager,
) : FlowCollector<PostgresAction.Update> {
    override suspend fun emit(value: PostgresAction.Update) {
        val messageId = value.record["id"]?.jsonPrimitive?.contentOrNull
        // A missing revision becomes empty, so message 42 without one keys as
        // "message-update:42:", while each distinct revision gets its own key.
        val revision = value.record["edit_revision"]?.jsonPrimitive?.contentOrNull.orEmpty()
        if (!messageId.isNullOrBlank() &&
            manager.deduplicator.accept("message-update:$messageId:$revision")
        ) {
            manager.messages.syncMessage(messageId)
        }
    }
}
