/*
 * Keeps the signed-in user's call history as a newest-first list in a StateFlow, loaded from a
 * Supabase Postgres RPC, and derives an unseen-missed count and per-peer lists from it. refresh
 * replaces the list under a mutex and overlays seen flags stored on the device.
 * recordCallsV2Terminal checks and posts a finished call, then calls refresh.
 * markIncomingMissedSeen marks items seen in memory and on the device, then tells the server. Each
 * method that reaches the server first calls ensureAuthenticated and fails with AUTH_REQUIRED when
 * it returns false.
 */
package com.evterio.comm.core.callhistory

import android.content.Context
import androidx.core.content.edit
import com.evterio.comm.data.remote.SupabaseAuthManager
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant
import java.time.OffsetDateTime
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Singleton
class CallHistoryRepository @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    @ApplicationContext context: Context
) {
    /**
     * Seen flags keyed by call id, so a call marked seen stays seen after a refresh even if the
     * server row still says unseen; this class only ever writes true here.
     */
    private val localSeen = context.getSharedPreferences("comms_seen_missed_calls", Context.MODE_PRIVATE)
    /**
     * Runs refreshes one at a time, so the last refresh to start is the last to write _events.
     */
    private val refreshMutex = Mutex()
    private val _events = MutableStateFlow<List<CallHistoryItem>>(emptyList())
    val events: StateFlow<List<CallHistoryItem>> = _events.asStateFlow()
    val unseenMissed: Flow<Int> = events.map { items ->
        items.count { !it.seen && it.presentation().missedAlertEligible }
    }

    /**
     * An auth failure or any exception inside runCatching leaves the previous list in _events
     * untouched.
     */
    suspend fun refresh(): Result<List<CallHistoryItem>> = refreshMutex.withLock {
        if (!auth.ensureAuthenticated()) return Result.failure(IllegalStateException("AUTH_REQUIRED"))
        runCatching {
            val viewerUserId = auth.state.value.remoteUserId ?: error("AUTH_USER_ID_MISSING")
            val rows = client.postgrest.rpc("list_my_voip_call_history_v2").decodeList<RemoteCallHistoryRow>()
            // The overlay only turns seen from false to true. distinctBy keeps the first row per
            // callId in server order, before sorting: rows A(200), B(100), A(300) become [A(200),
            // B(100)].
            rows.map { row -> row.toDomain(viewerUserId).let { if (localSeen.getBoolean(it.callId, false)) it.copy(seen = true) else it } }
                .distinctBy { it.callId }
                .sortedByDescending { it.createdAt }
                .also { _events.value = it }
        }
    }

    suspend fun recordCallsV2Terminal(
        callId: String,
        peerUserId: String,
        peerName: String,
        direction: CallDirection,
        outcome: CallHistoryStatus,
        startedAtEpochMs: Long,
        connectedAtEpochMs: Long?,
        endedAtEpochMs: Long,
        callType: CallType = CallType.VOICE
    ): Result<Unit> = runCatching {
        // RINGING, ACTIVE and ENDED are rejected here, before any auth or network work.
        require(outcome in TERMINAL_V2_STATUSES) { "Calls V2 history requires a terminal outcome" }
        require(callId.isNotBlank() && peerUserId.isNotBlank()) { "Calls V2 history identity missing" }
        require(startedAtEpochMs > 0L && endedAtEpochMs >= startedAtEpochMs) { "Calls V2 history timestamps invalid" }
        // A connected call needs a non-null connectedAt inside start..end: with start 1000 and end
        // 5000, a connectedAt of 6000 or null fails.
        require(outcome != CallHistoryStatus.CONNECTED || connectedAtEpochMs in startedAtEpochMs..endedAtEpochMs) {
            "Connected call requires authoritative connectedAt"
        }
        // This runs after validation, so bad input fails without an auth round trip.
        if (!auth.ensureAuthenticated()) throw IllegalStateException("AUTH_REQUIRED")
        val outcomeText = when (outcome) {
            CallHistoryStatus.CONNECTED -> "connected"
            CallHistoryStatus.MISSED -> "missed"
            CallHistoryStatus.DECLINED -> "declined"
            CallHistoryStatus.CANCELLED -> "cancelled"
            CallHistoryStatus.BUSY -> "busy"
            CallHistoryStatus.FAILED -> "failed"
            else -> error("Unsupported Calls V2 terminal status")
        }
        client.postgrest.rpc(
            "record_calls_v2_history_v1",
            buildJsonObject {
                put("p_call_id", callId)
                put("p_peer_user_id", peerUserId)
                put("p_peer_name", peerName.ifBlank { "AnonIncog contact" })
                put("p_direction", direction.name.lowercase())
                put("p_outcome", outcomeText)
                put("p_started_at_epoch_ms", startedAtEpochMs)
                // The connected time goes out only for CONNECTED; for other outcomes the key is
                // left out even when a value was passed.
                if (outcome == CallHistoryStatus.CONNECTED) put("p_connected_at_epoch_ms", connectedAtEpochMs)
                put("p_ended_at_epoch_ms", endedAtEpochMs)
                put("p_call_type", callType.name.lowercase())
            }
        )
        // If this refresh fails, the whole result fails even though the record was already
        // written.
        refresh().getOrThrow()
    }

    suspend fun markIncomingMissedSeen(): Result<Unit> = runCatching {
        if (!auth.ensureAuthenticated()) throw IllegalStateException("AUTH_REQUIRED")
        val ids = _events.value
            .filter { !it.seen && it.presentation().missedAlertEligible }
            .map { it.callId }
            .toSet()
        if (ids.isNotEmpty()) {
            // Memory and preferences are updated before the server call, so if the RPC throws, the
            // items stay seen locally and later refreshes keep them seen.
            _events.value = _events.value.map { item -> if (item.callId in ids) item.copy(seen = true) else item }
            localSeen.edit { ids.forEach { putBoolean(it, true) } }
            client.postgrest.rpc("mark_my_missed_voip_calls_seen_v2")
        }
    }

    /**
     * Sorted oldest first, the opposite of the order in events.
     */
    fun forPeer(remoteUserId: String): Flow<List<CallHistoryItem>> =
        events.map { items -> items.filter { it.peerUserId == remoteUserId }.sortedBy { it.createdAt } }

    private fun RemoteCallHistoryRow.toDomain(viewerUserId: String): CallHistoryItem {
        // Throwing here fails the whole refresh through its runCatching.
        require(viewerUserId == callerUserId || viewerUserId == calleeUserId) { "Call history returned a record for a non-participant" }
        // The peer is the other participant; if the viewer is both caller and callee, the peer is
        // the callee.
        val peerUserId = if (viewerUserId == callerUserId) calleeUserId else callerUserId
        return CallHistoryItem(
            callId,
            viewerUserId,
            callerUserId,
            calleeUserId,
            peerUserId,
            peerName.ifBlank { "AnonIncog contact" },
            if (callType.equals("video", ignoreCase = true)) CallType.VIDEO else CallType.VOICE,
            when (status.lowercase()) {
                "ringing" -> CallHistoryStatus.RINGING
                "connected" -> CallHistoryStatus.CONNECTED
                "missed" -> CallHistoryStatus.MISSED
                "declined" -> CallHistoryStatus.DECLINED
                "cancelled" -> CallHistoryStatus.CANCELLED
                "busy" -> CallHistoryStatus.BUSY
                "failed" -> CallHistoryStatus.FAILED
                "active" -> CallHistoryStatus.ACTIVE
                else -> CallHistoryStatus.ENDED
            },
            createdAt.parseEpochMs(),
            answeredAt?.parseEpochMs(),
            endedAt?.parseEpochMs(),
            // A duration only counts when the call was answered
            if (answeredAt != null) durationSeconds else null,
            seen
        )
    }

    /**
     * Tries the UTC "Z" form first, then forms with an offset; an unparseable timestamp becomes 0
     * and sorts last in events.
     */
    private fun String.parseEpochMs(): Long = runCatching { Instant.parse(this).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(this).toInstant().toEpochMilli() }
        .getOrDefault(0L)

    private companion object {
        // Must stay in step with the outcome mapping in recordCallsV2Terminal, whose else branch
        // covers statuses outside this set.
        val TERMINAL_V2_STATUSES = setOf(
            CallHistoryStatus.CONNECTED,
            CallHistoryStatus.MISSED,
            CallHistoryStatus.DECLINED,
            CallHistoryStatus.CANCELLED,
            CallHistoryStatus.BUSY,
            CallHistoryStatus.FAILED
        )
    }
}
