/*
 * Drains pending message transition requests from the cross-app backend and returns one
 * confirmation per request. A failed queue fetch instead yields a single confirmation with zero
 * revisions. For each request, process checks auth and the transition name, resolves the message
 * locally, verifies it is incoming and in the requested conversation, marks it read remotely, and
 * only then confirms the request key. Any failing step returns early as RETRYABLE or REJECTED,
 * following the failure's retryable flag.
 */
package com.evterio.comm.core.crossapp

import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.ReceiptRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult

/** Applies pending message transitions through the remote domains, then confirms each request key. */
class CommsNativeSourceProcessor(
    private val auth: SupabaseAuthManager,
    private val backend: CommsCrossAppSourceBackend,
    private val messageRemote: MessageRemoteDataSource,
    private val receipts: ReceiptRemoteDataSource,
    private val messages: MessageDao,
    private val channels: ChannelDao
) {
    suspend fun processPending(): List<CommsSourceConfirmation> {
        val pending = when (val result = backend.pending()) {
            is RemoteResult.Failure -> return listOf(
                CommsSourceConfirmation(
                    if (result.retryable) {
                        CommsSourceProcessOutcome.RETRYABLE
                    } else {
                        CommsSourceProcessOutcome.REJECTED
                    },
                    result.code,
                    0L,
                    0L
                )
            )
            is RemoteResult.Success -> result.value
        }
        // Requests run sequentially in queue order, so each confirmation lines up with its
        // request.
        return pending.map { process(it) }
    }

    suspend fun process(request: CommsSourceTransitionRequest): CommsSourceConfirmation {
        if (!auth.ensureAuthenticated()) {
            return retryable("AUTH_REQUIRED", request)
        }
        // All three accepted transitions end in the same receipts.read call below; any other name
        // is rejected before anything remote is touched.
        if (request.transition !in setOf("opened", "read", "clear_for_me")) {
            return rejected("UNSUPPORTED_MESSAGE_TRANSITION", request)
        }

        // The id is tried first as a remote id, then as a local key.
        var local = messages.getByRemoteId(request.sourceMessageId)
            ?: messages.get(request.sourceMessageId)
        if (local == null) {
            // Only on a local miss: sync once, then repeat the same two-step lookup, so a sync
            // that succeeds but stores nothing still ends in UNKNOWN_MESSAGE.
            when (val sync = messageRemote.syncMessage(request.sourceMessageId)) {
                is RemoteResult.Failure -> return if (sync.retryable) {
                    retryable(sync.code, request)
                } else {
                    rejected(sync.code, request)
                }
                is RemoteResult.Success -> local = messages.getByRemoteId(request.sourceMessageId)
                    ?: messages.get(request.sourceMessageId)
            }
        }
        val message = local ?: return rejected("UNKNOWN_MESSAGE", request)
        // Outgoing messages are rejected, so only received messages get a read receipt.
        if (message.outgoing) return rejected("NOT_MESSAGE_RECIPIENT", request)
        val channel = channels.get(message.channelId)
            ?: return rejected("CONVERSATION_MISSING", request)
        if (channel.remoteConversationId != request.conversationId) {
            return rejected("CONVERSATION_MISMATCH", request)
        }

        when (val read = receipts.read(request.sourceMessageId)) {
            is RemoteResult.Failure -> return if (read.retryable) {
                retryable(read.code, request)
            } else {
                rejected(read.code, request)
            }
            is RemoteResult.Success -> Unit
        }
        // The request key is confirmed only after the read succeeded, so a retried request repeats
        // the read before confirming.
        return when (val confirmed = backend.confirm(request.requestKey)) {
            is RemoteResult.Success -> confirmed.value
            is RemoteResult.Failure -> if (confirmed.retryable) {
                retryable(confirmed.code, request)
            } else {
                rejected(confirmed.code, request)
            }
        }
    }

    /**
     * Early-exit results echo the requested canonical revision but report projection revision 0;
     * only a successful confirm carries backend-supplied values.
     */
    private fun retryable(code: String, request: CommsSourceTransitionRequest) =
        CommsSourceConfirmation(
            CommsSourceProcessOutcome.RETRYABLE,
            code,
            request.requestedCanonicalRevision,
            0L
        )

    private fun rejected(code: String, request: CommsSourceTransitionRequest) =
        CommsSourceConfirmation(
            CommsSourceProcessOutcome.REJECTED,
            code,
            request.requestedCanonicalRevision,
            0L
        )
}
