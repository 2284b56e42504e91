package com.evterio.comm.data.remote

import com.evterio.comm.data.local.dao.MessageAttachmentDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Singleton
class SupabaseMessageRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val messages: MessageDao,
    private val outbox: OutboxMessageDao,
    private val attachments: MessageAttachmentDao,
) : MessageRemoteDataSource {

    override suspend fun syncDeletedMessages(): RemoteResult<Int> {
        if (!auth.ensureAuthenticated()) {
            return RemoteResult.Failure("AUTH_REQUIRED", "Deletion synchronization requires authentication", true)
        }
        return safeRemote("MESSAGE_DELETE_SYNC_FAILED") {
            // Every deletion row is fetched on each sync. Rows whose message is already gone
            // locally match nothing and are skipped, so running the sync again removes nothing
            // twice.
            val rows = client.from(DELETIONS_TABLE).select().decodeList<MessageDeletionRow>()
            var applied = 0
            rows.forEach { row ->
                val local = messages.getByRemoteId(row.messageId) ?: messages.get(row.messageId)
                if (local != null) {
                    // Zwischengespeicherte verschlüsselte Anhangsdatei vor dem Löschen der lokalen Zeilen entfernen.
                    attachments.getForMessage(local.id)?.encryptedCachePath?.let { path ->
                        runCatching { File(path).takeIf { it.exists() }?.delete() }
                    }
                    // Attachment and outbox rows are removed before the message row they refer to.
                    attachments.deleteForMessage(local.id)
                    outbox.deleteForMessage(local.id)
                    messages.deleteById(local.id)
                    applied++
                }
            }
            // Only messages found and removed locally are counted, so zero just means nothing
            // matched.
            RemoteResult.Success(applied)
        }
    }
}

@Serializable private data class MessageDeletionRow(@SerialName("message_id") val messageId: String)

private const val DELETIONS_TABLE = "message_deletions"
