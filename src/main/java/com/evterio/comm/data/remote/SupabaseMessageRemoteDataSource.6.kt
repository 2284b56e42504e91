package com.evterio.comm.data.remote

import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.sync.DisappearingMessageScheduler
import com.evterio.comm.domain.repository.ConversationRemoteDataSource
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SupabaseMessageRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val identityManager: LocalIdentityManager,
    private val messages: MessageDao,
    private val channels: ChannelDao,
    private val conversationRemote: ConversationRemoteDataSource,
    private val disappearing: DisappearingMessageScheduler,
) : MessageRemoteDataSource {
    // Syncs a single remote message (plus its reply parent when it is not stored locally),
    // then reconciles its receipts and reschedules disappearing messages.
    override suspend fun syncMessage(remoteMessageId: String): RemoteResult<Int> {
        // A blank id is rejected before any auth or network work, and it is marked non-retryable
        // because the same input would fail again.
        if (remoteMessageId.isBlank()) {
            return RemoteResult.Failure("MESSAGE_ID_REQUIRED", "Message reference is unavailable", retryable = false)
        }
        // Auth failures are retryable, unlike a bad id, since a later attempt may succeed once a
        // session exists.
        if (!auth.ensureAuthenticated()) {
            return RemoteResult.Failure("AUTH_REQUIRED", "Message synchronization requires authentication", retryable = true)
        }
        val identity = identityManager.getOrCreate()
        val currentUser = auth.remoteUserId() ?: return RemoteResult.Failure(
            code = "AUTH_REQUIRED",
            message = "Message synchronization requires authentication",
            retryable = true,
        )
        return safeRemote("MESSAGE_SYNC_FAILED") {
            val targetedData = client.from("messages").select(Columns.ALL) {
                filter { eq("id", remoteMessageId) }
            }.data
            val targetedType = "List<${MessageRow::class.simpleName}>"
            // A single object is wrapped as a one-row list and null counts as no rows, so only
            // other shapes are treated as undecodable.
            val targetedArray = when (val element = SupabaseResponseDecoder.normalized(targetedData, "messages.sync.targeted")) {
                is JsonArray -> element
                is JsonObject -> JsonArray(listOf(element))
                JsonNull, null -> JsonArray(emptyList())
                else -> null
            }
            // Metadata is logged on both paths, so a decode that yields rows still leaves a trace.
            val targetedDecoded: SupabaseDecoded<List<MessageRow>> = if (targetedArray == null) {
                val meta = SupabaseResponseDecoder.inspect(targetedData, "messages.sync.targeted", targetedType)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            } else {
                try {
                    val rows = targetedArray.map {
                        SupabaseResponseDecoder.json.decodeFromJsonElement(MessageRow.serializer(), it)
                    }
                    val meta = SupabaseResponseDecoder.inspect(targetedData, "messages.sync.targeted", targetedType)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Value(rows, meta)
                } catch (e: Throwable) {
                    val meta = SupabaseResponseDecoder.inspect(targetedData, "messages.sync.targeted", targetedType, e)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Failure(meta, false)
                }
            }
            // A failed decode of the targeted message ends the sync; only the reply parent is
            // allowed to fail quietly.
            val targeted = when (targetedDecoded) {
                is SupabaseDecoded.Value -> targetedDecoded.value
                is SupabaseDecoded.Failure -> return@safeRemote targetedDecoded.toRemoteFailure("MESSAGE_SYNC")
            }
            // An empty result lands here rather than failing decode, so a deleted message reports
            // MESSAGE_NOT_FOUND and is not retried.
            if (targeted.none { it.id == remoteMessageId }) {
                return@safeRemote RemoteResult.Failure(
                    code = "MESSAGE_NOT_FOUND",
                    message = "Message is no longer available",
                    retryable = false,
                )
            }
            // Only the first row's reply parent is checked, and it is fetched only when no local
            // row has that remote id.
            val missingParentId = targeted.firstOrNull()?.replyToMessageId
                ?.takeIf { messages.getByRemoteId(it) == null }
            // The parent goes first and distinctBy keeps the first copy of each id, so the parent
            // is inserted before its reply.
            val rowsToSync = if (missingParentId == null) targeted else {
                val parentData = client.from("messages").select(Columns.ALL) {
                    filter { eq("id", missingParentId) }
                }.data
                val parentType = "List<${MessageRow::class.simpleName}>"
                val parentArray = when (val element = SupabaseResponseDecoder.normalized(parentData, "messages.sync.reply_parent")) {
                    is JsonArray -> element
                    is JsonObject -> JsonArray(listOf(element))
                    JsonNull, null -> JsonArray(emptyList())
                    else -> null
                }
                val parentDecoded: SupabaseDecoded<List<MessageRow>> = if (parentArray == null) {
                    val meta = SupabaseResponseDecoder.inspect(parentData, "messages.sync.reply_parent", parentType)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Failure(meta, false)
                } else {
                    try {
                        val rows = parentArray.map {
                            SupabaseResponseDecoder.json.decodeFromJsonElement(MessageRow.serializer(), it)
                        }
                        val meta = SupabaseResponseDecoder.inspect(parentData, "messages.sync.reply_parent", parentType)
                        SupabaseResponseLogger.log(meta)
                        SupabaseDecoded.Value(rows, meta)
                    } catch (e: Throwable) {
                        val meta = SupabaseResponseDecoder.inspect(parentData, "messages.sync.reply_parent", parentType, e)
                        SupabaseResponseLogger.log(meta)
                        SupabaseDecoded.Failure(meta, false)
                    }
                }
                // If the parent cannot be decoded, the targeted message is still synced on its
                // own.
                val parent = when (parentDecoded) {
                    is SupabaseDecoded.Value -> parentDecoded.value
                    is SupabaseDecoded.Failure -> emptyList()
                }
                (parent + targeted).distinctBy { it.id }
            }
            // Conversations are synced before inserting whenever any row's channel is not stored
            // locally; a failure there aborts before anything is inserted.
            if (rowsToSync.any { channels.getByRemoteId(it.conversationId) == null }) {
                conversationRemote.syncConversations(currentUser)
                    .let { if (it is RemoteResult.Failure) return@safeRemote it }
            }
            val inserted = syncRows(rowsToSync, identity, currentUser)
            // Only receipts for the targeted message are fetched, not those of the reply parent.
            val receiptRows = client.from("message_receipts").select(Columns.ALL) {
                filter { eq("message_id", remoteMessageId) }
            }.decodeList<MessageReceiptRow>()
            reconcileReceipts(receiptRows, currentUser)
            // This runs after the inserts, so newly stored messages are already present when the
            // next disappearance is scheduled.
            disappearing.scheduleNext()
            RemoteResult.Success(inserted)
        }
    }

}
