/*
 * Records delivery and read receipts on the remote message_receipts table, then mirrors the new
 * state onto the local message row. Both public entry points go through send. It checks
 * authentication first, tags the receipt with the remote user id and this device's id, and runs
 * the upsert and the local update inside safeRemote, so any thrown error comes back as a
 * RECEIPT_FAILED result.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.domain.repository.ReceiptRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SupabaseReceiptRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val identity: LocalIdentityManager,
    private val messages: MessageDao
) : ReceiptRemoteDataSource {
    override suspend fun delivered(messageId: String) = send(messageId, "delivered")
    override suspend fun read(messageId: String) = send(messageId, "read")
    private suspend fun send(messageId: String, type: String): RemoteResult<Unit> {
        // Both auth checks return before any network or database work; the messages say the
        // receipt stays queued until authentication is ready.
        if (!auth.readyForRemoteWork()) return RemoteResult.Failure("AUTH_REQUIRED", "Receipt queued until authentication is ready", true)
        val me = auth.remoteUserId() ?: return RemoteResult.Failure("AUTH_REQUIRED", "Receipt queued until authentication", true)
        val device = identity.getOrCreate().deviceId
        return safeRemote("RECEIPT_FAILED") {
            // Keying the upsert on message, device and type makes a repeated receipt overwrite its
            // row instead of conflicting.
            client.from("message_receipts").upsert(
                MessageReceiptRow(messageId, me, device, type, Instant.now().toString()),
                { onConflict = "message_id,device_id,type" }
            )
            // Only messages that are not our own outgoing ones get their local state updated.
            val local = messages.getByRemoteId(messageId) ?: messages.get(messageId)
            if (local == null || !local.outgoing) {
                if (type == "read") messages.markRead(messageId, "Read", System.currentTimeMillis())
                else messages.markDelivered(messageId, "Delivered", System.currentTimeMillis())
            }
            RemoteResult.Success(Unit)
        }
    }
}
