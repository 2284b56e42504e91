/*
 * Turns each message insert into a message sync and notification for that message's id, keyed in
 * the shared deduplicator by id.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class MessageInsertCollector(
    private val manager: SupabaseRealtimeConnectionManager
) : FlowCollector<PostgresAction.Insert> {
    override suspend fun emit(value: PostgresAction.Insert) {
        // A record with no "id" field, or with a JSON null there, yields null.
        val messageId = value.record["id"]?.jsonPrimitive?.contentOrNull
        // Null or blank ids stop the check before the deduplicator is asked, so they never take up
        // a key.
        if (!messageId.isNullOrBlank() && manager.deduplicator.accept("message:$messageId")) manager.syncMessagesAndNotify(messageId)
    }
}
