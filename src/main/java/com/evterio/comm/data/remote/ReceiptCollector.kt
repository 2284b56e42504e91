/*
 * Resyncs a message when a new receipt row for it arrives, unless its id is blank or the
 * deduplicator rejects the receipt's key.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class ReceiptCollector(
    private val manager: SupabaseRealtimeConnectionManager,
) : FlowCollector<PostgresAction.Insert> {
    override suspend fun emit(value: PostgresAction.Insert) {
        val messageId = value.record["message_id"]?.jsonPrimitive?.contentOrNull
        val receiptType = value.record["type"]?.jsonPrimitive?.contentOrNull
        val receiptCreatedAt = value.record["created_at"]?.jsonPrimitive?.contentOrNull
        // The key joins message id, receipt type and creation time, so a receipt of another type
        // for the same message gets a key of its own.
        if (!messageId.isNullOrBlank() &&
            manager.deduplicator.accept("receipt:$messageId:$receiptType:$receiptCreatedAt")
        ) {
            manager.messages.syncMessage(messageId)
        }
    }
}
