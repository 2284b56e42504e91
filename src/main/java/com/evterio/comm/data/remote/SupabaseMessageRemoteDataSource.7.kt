package com.evterio.comm.data.remote

import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.sync.DisappearingMessageScheduler
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import javax.inject.Singleton

@Singleton
class SupabaseMessageRemoteDataSource(
    internal val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val identityManager: LocalIdentityManager,
    private val disappearing: DisappearingMessageScheduler
) : MessageRemoteDataSource {
    override suspend fun syncMissingMessages(): RemoteResult<Int> {
        if (!auth.ensureAuthenticated()) return RemoteResult.Failure("AUTH_REQUIRED", "Message synchronization requires authentication", true)
        // Deletions are synced before messages are fetched, and a deletion failure stops the whole
        // run before any message is read.
        when (val deletedSync = syncDeletedMessages()) {
            is RemoteResult.Success -> Unit
            is RemoteResult.Failure -> return deletedSync
        }
        // A missing remote user id is reported as the same auth failure, even after
        // ensureAuthenticated succeeded.
        val me = identityManager.getOrCreate(); val user = auth.remoteUserId() ?: return RemoteResult.Failure("AUTH_REQUIRED", "Message synchronization requires authentication", true)
        return safeRemote("MESSAGE_SYNC_FAILED") {
            val data = client.from("messages").select().data
            // Gives "List<MessageRow>", which is recorded in the decode metadata that gets logged.
            val expected = "List<${MessageRow::class.simpleName}>"
            // A single object is wrapped into a list, null becomes an empty list, any other primitive is rejected
            val array = when (val element = SupabaseResponseDecoder.normalized(data, "messages.sync")) {
                is JsonArray -> element
                is JsonObject -> JsonArray(listOf(element))
                JsonNull, null -> JsonArray(emptyList())
                else -> null
            }
            // A null array means the response was a primitive, so decoding is not attempted.
            val decoded: SupabaseDecoded<List<MessageRow>> = if (array == null) {
                val meta = SupabaseResponseDecoder.inspect(data, "messages.sync", expected)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            } else {
                try {
                    // If any single row fails to decode, the whole batch fails; no partial list is
                    // kept.
                    val list = array.map { SupabaseResponseDecoder.json.decodeFromJsonElement(MessageRow.serializer(), it) }
                    val meta = SupabaseResponseDecoder.inspect(data, "messages.sync", expected)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Value(list, meta)
                } catch (e: Throwable) {
                    val meta = SupabaseResponseDecoder.inspect(data, "messages.sync", expected, e)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Failure(meta, false)
                }
            }
            // Returning from safeRemote here skips row sync, receipts and scheduling.
            val rows = when (decoded) {
                is SupabaseDecoded.Value -> decoded.value
                is SupabaseDecoded.Failure -> return@safeRemote decoded.toRemoteFailure("MESSAGE_SYNC")
            }
            val count = syncRows(rows, me, user)
            val receipts = client.from("message_receipts").select().decodeList<MessageReceiptRow>(); reconcileReceipts(receipts, user)
            // The count returned covers message rows only, not receipts.
            disappearing.scheduleNext(); RemoteResult.Success(count)
        }
    }
}
