/*
 * Bridges cross-app message-state requests to the Supabase backend through Postgrest remote
 * procedure calls. Both calls first ensure a session, then decode the RPC rows into domain types.
 * Any exception during the call or the mapping becomes a retryable failure with a fixed code, so
 * callers never see the underlying error.
 */
package com.evterio.comm.core.crossapp

import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseCommsCrossAppSourceBackend(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
) : CommsCrossAppSourceBackend {
    override suspend fun pending(): RemoteResult<List<CommsSourceTransitionRequest>> {
        // Returns before any network call when no session can be established, and the failure is
        // marked retryable.
        if (!auth.ensureAuthenticated()) return RemoteResult.Failure("AUTH_REQUIRED", "Authentication required", retryable = true)
        return runCatching {
            // Each decoded row is copied field for field, so an empty RPC result gives Success
            // with an empty list.
            client.postgrest.rpc("list_my_pending_comms_cross_app_requests_v1")
                .decodeList<PendingCommsSourceRow>()
                .map {
                    CommsSourceTransitionRequest(
                        requestKey = it.requestKey,
                        eventId = it.eventId,
                        transition = it.transition,
                        sourceMessageId = it.sourceMessageId,
                        conversationId = it.conversationId,
                        requestedCanonicalRevision = it.requestedCanonicalRevision,
                    )
                }
        }.fold({ RemoteResult.Success(it) }, { RemoteResult.Failure("CROSS_APP_REQUEST_LIST_FAILED", "Could not load pending cross-app requests", retryable = true) })
    }

    override suspend fun confirm(requestKey: String): RemoteResult<CommsSourceConfirmation> {
        if (!auth.ensureAuthenticated()) return RemoteResult.Failure("AUTH_REQUIRED", "Authentication required", retryable = true)
        return runCatching {
            val row = client.postgrest.rpc(
                "confirm_my_comms_cross_app_message_state_v1",
                buildJsonObject { put("p_request_key", requestKey) },
            ).decodeList<CommsSourceConfirmationRow>().single()
            CommsSourceConfirmation(
                outcome = CommsSourceProcessOutcome.valueOf(row.outcome.uppercase()),
                resultCode = row.resultCode,
                canonicalRevision = row.canonicalRevision,
                projectionRevision = row.projectionRevision,
            )
        }.fold({ RemoteResult.Success(it) }, { RemoteResult.Failure("CROSS_APP_CONFIRM_FAILED", "Native source confirmation failed", retryable = true) })
    }
}
