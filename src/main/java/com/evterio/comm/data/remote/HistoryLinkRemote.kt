/*
 * Runs the source-device side of a history-link request against Supabase RPCs: listing pending
 * requests, declining one, or approving one and re-encrypting message keys for the requesting
 * device. Each public call goes through authenticated, which checks the session before running the
 * work inside safeRemote under a stage label. approveAndRestore follows a fixed order: approve,
 * then fetch, rewrap and submit batches of work, and call complete once a fetch comes back empty.
 * Decoding problems become RemoteResult failures through toRemoteFailure, using the stage name as
 * the code prefix.
 */
package com.evterio.comm.data.remote

import android.util.Base64

import com.evterio.comm.core.security.DeviceEncryptionManager
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.domain.model.CryptoResult
import com.evterio.comm.domain.repository.RemoteResult

import io.github.jan.supabase.SupabaseClient

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds no mutable state of its own, so the single shared instance keeps nothing between calls
 * except what the injected collaborators keep.
 */
@Singleton
class HistoryLinkRemote @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val identityManager: LocalIdentityManager,
    private val encryption: DeviceEncryptionManager
) {
    /**
     * Asks for the requests waiting on this device, identified by the local device id that
     * getOrCreate returns.
     */
    suspend fun pending(): RemoteResult<List<HistoryLinkRequestSnapshot>> = authenticated("HISTORY_LINK_LIST") {
        val sourceDeviceId = identityManager.getOrCreate().deviceId
        val response = client.rpcDataCompat(
            primary = "list_pending_history_link_requests_v1",
            params = buildJsonObject {
                put("p_source_device_id", sourceDeviceId)
            }
        )
        val typeName = HistoryLinkRequestList::class.simpleName ?: ""
        // The response is first normalized, then reduced to one element by single, and that
        // element is decoded by hand into HistoryLinkRequestList.
        val element = SupabaseResponseDecoder.single(
            SupabaseResponseDecoder.normalized(response, "rpc.list_pending_history_link_requests_v1")
        )
        // A missing or JSON-null element skips decoding entirely. A decode exception yields a
        // Failure whose flag is false. Otherwise the flag is true only when the inspected response
        // reported zero rows.
        val decoded = if (element != null && element !is JsonNull) {
            try {
                val value = SupabaseResponseDecoder.json.decodeFromJsonElement(HistoryLinkRequestList.serializer(), element)
                val meta = SupabaseResponseDecoder.inspect(response, "rpc.list_pending_history_link_requests_v1", typeName)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Value(value, meta)
            } catch (e: Throwable) {
                val meta = SupabaseResponseDecoder.inspect(response, "rpc.list_pending_history_link_requests_v1", typeName, e)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            }
        } else {
            val meta = SupabaseResponseDecoder.inspect(response, "rpc.list_pending_history_link_requests_v1", typeName)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Failure(meta, meta.rowCount == 0)
        }
        when (decoded) {
            is SupabaseDecoded.Value -> if (decoded.value.success) {
                RemoteResult.Success(decoded.value.requests)
            } else {
                RemoteResult.Failure(
                    code = "HISTORY_LINK_LIST_FAILED",
                    message = "History link requests are unavailable",
                    retryable = false
                )
            }
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure("HISTORY_LINK_LIST")
        }
    }

    /**
     * Sends the same respond RPC as approval with p_approve false. When the server rejects the
     * call, its message is used if present, otherwise a fallback text.
     */
    suspend fun decline(requestId: String): RemoteResult<Unit> = authenticated("HISTORY_LINK_DECLINE") {
        val sourceDeviceId = identityManager.getOrCreate().deviceId
        val response = client.rpcDataCompat(
            primary = "respond_history_link_request_v1",
            params = buildJsonObject {
                put("p_request_id", requestId)
                put("p_source_device_id", sourceDeviceId)
                put("p_approve", false)
            }
        )
        when (val decoded = SupabaseResponseDecoder.rpcContract(response, "rpc.respond_history_link_request_v1")) {
            is SupabaseDecoded.Value -> if (decoded.value.success) {
                RemoteResult.Success(Unit)
            } else {
                RemoteResult.Failure("HISTORY_LINK_DECLINE_FAILED", decoded.value.message ?: "Request could not be declined", false)
            }
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure("HISTORY_LINK_DECLINE")
        }
    }

    /**
     * Approves the request, then moves history keys to the target device in batches; every early
     * exit returns straight out of the authenticated block.
     */
    suspend fun approveAndRestore(requestId: String): RemoteResult<HistoryLinkCompletion> = authenticated("HISTORY_LINK_RESTORE") {
        val sourceDeviceId = identityManager.getOrCreate().deviceId
        // A failed or refused approval returns before any work is fetched, so no keys are touched.
        when (val approved = SupabaseResponseDecoder.rpcContract(client.rpcDataCompat(
            primary = "respond_history_link_request_v1",
            params = buildJsonObject {
                put("p_request_id", requestId)
                put("p_source_device_id", sourceDeviceId)
                put("p_approve", true)
            }
        ), "rpc.respond_history_link_request_v1")) {
            is SupabaseDecoded.Failure -> return@authenticated approved.toRemoteFailure("HISTORY_LINK_APPROVE")
            is SupabaseDecoded.Value -> if (!approved.value.success) {
                return@authenticated RemoteResult.Failure("HISTORY_LINK_APPROVE_FAILED", approved.value.message ?: "History link approval failed", false)
            }
        }
        // Rewrap history keys batch by batch until the server reports no remaining work.
        repeat(MAX_BATCHES) {
            // Each pass asks for at most BATCH_SIZE (100) items. With MAX_BATCHES at 50, one call
            // makes at most 50 work fetches before giving up.
            val workResponse = client.rpcDataCompat(
                primary = "get_history_link_work_v1",
                params = buildJsonObject {
                    put("p_request_id", requestId)
                    put("p_source_device_id", sourceDeviceId)
                    put("p_limit", BATCH_SIZE)
                }
            )
            val typeName = HistoryLinkWork::class.simpleName ?: ""
            val element = SupabaseResponseDecoder.single(
                SupabaseResponseDecoder.normalized(workResponse, "rpc.get_history_link_work_v1")
            )
            val decoded = if (element != null && element !is JsonNull) {
                try {
                    val value = SupabaseResponseDecoder.json.decodeFromJsonElement(HistoryLinkWork.serializer(), element)
                    val meta = SupabaseResponseDecoder.inspect(workResponse, "rpc.get_history_link_work_v1", typeName)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Value(value, meta)
                } catch (e: Throwable) {
                    val meta = SupabaseResponseDecoder.inspect(workResponse, "rpc.get_history_link_work_v1", typeName, e)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Failure(meta, false)
                }
            } else {
                val meta = SupabaseResponseDecoder.inspect(workResponse, "rpc.get_history_link_work_v1", typeName)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, meta.rowCount == 0)
            }
            // A decode failure here ends the whole restore. Batches submitted in earlier passes
            // stay submitted.
            val work = when (decoded) {
                is SupabaseDecoded.Value -> decoded.value
                is SupabaseDecoded.Failure -> return@authenticated decoded.toRemoteFailure("HISTORY_LINK_WORK")
            }
            // A blank target key or a false success flag stops the restore before any rewrapping,
            // because every row in the batch needs that key.
            if (!work.success || work.targetPublicKey.isBlank()) {
                return@authenticated RemoteResult.Failure("HISTORY_LINK_WORK_UNAVAILABLE", "Secure history work is unavailable", false)
            }
            // An empty batch is the only successful way out of the loop. If fetches kept returning
            // items, the loop would run to the batch limit instead.
            if (work.items.isEmpty()) return@authenticated complete(requestId, sourceDeviceId)
            // Rows are built for every item before anything is sent. One bad envelope or one
            // rewrap failure aborts the batch, and none of its rows are submitted.
            val rows = work.items.map { item ->
                val sourceEnvelope = runCatching { Base64.decode(item.sourceEncryptedKey, Base64.NO_WRAP) }.getOrNull()
                    ?: return@authenticated RemoteResult.Failure("HISTORY_LINK_SOURCE_ENVELOPE_INVALID", "A source history key is invalid", false)
                // The decoded source envelope is re-encrypted for work.targetPublicKey, with the
                // item's message, conversation, sender and version fields passed along. On
                // failure, the error's safeCode becomes the result code.
                when (val rewrapped = encryption.rewrapEnvelope(
                    encryptedEnvelope = sourceEnvelope,
                    messageId = item.messageId,
                    conversationId = item.conversationId,
                    senderUserId = item.senderUserId,
                    senderDeviceId = item.senderDeviceId,
                    encryptionVersion = item.encryptionVersion,
                    targetPublicKey = work.targetPublicKey
                )) {
                    is CryptoResult.Success -> buildJsonObject {
                        // Each row carries the message id, the new envelope as unwrapped Base64
                        // and the item's key version unchanged.
                        put("message_id", item.messageId)
                        put("encrypted_key", Base64.encodeToString(rewrapped.value, Base64.NO_WRAP))
                        put("key_version", item.keyVersion)
                    }
                    is CryptoResult.Failure -> return@authenticated RemoteResult.Failure(
                        code = rewrapped.error.safeCode(),
                        message = "This phone could not securely restore one of the history keys",
                        retryable = false
                    )
                }
            }
            // The whole batch goes to the server in one call as a JSON array under p_rows.
            val submitResponse = client.rpcDataCompat(
                primary = "submit_history_rewrap_v1",
                params = buildJsonObject {
                    put("p_request_id", requestId)
                    put("p_source_device_id", sourceDeviceId)
                    put("p_rows", JsonArray(rows))
                }
            )
            // A rejected or undecodable submit stops the restore. Otherwise the loop fetches the
            // next batch.
            when (val submitted = SupabaseResponseDecoder.rpcContract(submitResponse, "rpc.submit_history_rewrap_v1")) {
                is SupabaseDecoded.Value -> if (!submitted.value.success) {
                    return@authenticated RemoteResult.Failure("HISTORY_LINK_SUBMIT_FAILED", submitted.value.message ?: "Secure history keys were not accepted", false)
                }
                is SupabaseDecoded.Failure -> return@authenticated submitted.toRemoteFailure("HISTORY_LINK_SUBMIT")
            }
        }
        // Reached only after all 50 passes submitted work without ever getting an empty batch. It
        // is marked retryable so the restore can be resumed.
        RemoteResult.Failure(
            code = "HISTORY_LINK_BATCH_LIMIT",
            message = "History restore paused after too many batches. Resume it from Settings.",
            retryable = true
        )
    }

    /**
     * Finalizes the request and returns the decoded completion payload. It uses the same hand
     * decoding as pending, with the same rule for the failure flag.
     */
    private suspend fun complete(requestId: String, sourceDeviceId: String): RemoteResult<HistoryLinkCompletion> {
        val response = client.rpcDataCompat(
            primary = "complete_history_link_v1",
            params = buildJsonObject {
                put("p_request_id", requestId)
                put("p_source_device_id", sourceDeviceId)
            }
        )
        val typeName = HistoryLinkCompletion::class.simpleName ?: ""
        val element = SupabaseResponseDecoder.single(
            SupabaseResponseDecoder.normalized(response, "rpc.complete_history_link_v1")
        )
        val decoded = if (element != null && element !is JsonNull) {
            try {
                val value = SupabaseResponseDecoder.json.decodeFromJsonElement(HistoryLinkCompletion.serializer(), element)
                val meta = SupabaseResponseDecoder.inspect(response, "rpc.complete_history_link_v1", typeName)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Value(value, meta)
            } catch (e: Throwable) {
                val meta = SupabaseResponseDecoder.inspect(response, "rpc.complete_history_link_v1", typeName, e)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            }
        } else {
            val meta = SupabaseResponseDecoder.inspect(response, "rpc.complete_history_link_v1", typeName)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Failure(meta, meta.rowCount == 0)
        }
        // Unlike the other success-false cases in this class, a completion that reports success
        // false is marked retryable.
        return when (decoded) {
            is SupabaseDecoded.Value -> if (decoded.value.success) RemoteResult.Success(decoded.value) else RemoteResult.Failure("HISTORY_LINK_COMPLETE_FAILED", "History restore did not complete", true)
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure("HISTORY_LINK_COMPLETE")
        }
    }

    /**
     * When ensureAuthenticated returns false, the block never runs and the caller gets a retryable
     * AUTH_REQUIRED failure. Otherwise the block runs through safeRemote under the given stage.
     */
    private suspend fun <T> authenticated(stage: String, block: suspend () -> RemoteResult<T>): RemoteResult<T> {
        if (!auth.ensureAuthenticated()) return RemoteResult.Failure("AUTH_REQUIRED", "Connect to the backend and retry", true)
        return safeRemote(stage, block)
    }

    private companion object {
        /**
         * Sent to the server as p_limit on each work fetch.
         */
        const val BATCH_SIZE = 100
        /**
         * Caps the number of loop passes in approveAndRestore per call.
         */
        const val MAX_BATCHES = 50
    }
}
