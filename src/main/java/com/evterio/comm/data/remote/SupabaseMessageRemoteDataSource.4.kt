package com.evterio.comm.data.remote

import com.evterio.comm.data.local.dao.MessageAttachmentDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.storage.storage
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Singleton
class SupabaseMessageRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val messages: MessageDao,
    private val attachments: MessageAttachmentDao
) : MessageRemoteDataSource {
    /*
     * Checks authentication, loads the message and its attachment, removes the stored
     * file, and then runs the remote deletion procedure.
     */
    override suspend fun deleteForEveryone(messageId: String): RemoteResult<Unit> {
        if (!auth.ensureAuthenticated()) {
            return RemoteResult.Failure("AUTH_REQUIRED", "Delete is waiting for authentication", true)
        }
        val message = messages.get(messageId) ?: return RemoteResult.Failure("MESSAGE_MISSING", "Message is unavailable", false)
        // Only outgoing messages qualify, so the caller must be the sender.
        if (!message.outgoing) return RemoteResult.Failure("NOT_MESSAGE_SENDER", "Only your own messages can be deleted for everyone", false)
        // A message without a remote id has nothing on the server to delete, so this reports
        // success and leaves any attachment file untouched.
        val remoteMessageId = message.remoteMessageId ?: return RemoteResult.Success(Unit)
        // A missing attachment or blank path skips storage removal. A storage failure returns
        // before the RPC, so the remote message is kept and the call can be repeated.
        attachments.getForMessage(message.id)?.storagePath?.takeIf { it.isNotBlank() }?.let { storagePath ->
            try {
                client.storage.from("message-attachments").delete(storagePath)
            } catch (e: Throwable) {
                return RemoteResult.Failure("ATTACHMENT_DELETE_FAILED", "Could not securely remove the attachment yet. Try again.", true)
            }
        }
        return safeRemote("MESSAGE_DELETE_FAILED") {
            when (val response = SupabaseResponseDecoder.rpcContract(client.rpcDataCompat("delete_message_for_everyone_v1", params = buildJsonObject { put("p_message_id", remoteMessageId) }), "rpc.delete_message_for_everyone_v1")) {
                is SupabaseDecoded.Value -> if (response.value.success) {
                    RemoteResult.Success(Unit)
                } else {
                    // Server-supplied code and message take precedence; the defaults apply only
                    // when they are null.
                    RemoteResult.Failure(response.value.code ?: "MESSAGE_DELETE_REJECTED", response.value.message ?: "Message could not be deleted for everyone", false, "MESSAGE_DELETE_RPC", "REMOTE_REJECTED")
                }
                is SupabaseDecoded.Failure -> response.toRemoteFailure("MESSAGE_DELETE_RPC")
            }
        }
    }
}
