/*
 * Receives and sends call signaling envelopes for the local user and device through a Supabase
 * backend. connect() checks auth, reads the inbox over an RPC, subscribes to realtime inserts on
 * the signals table and starts a polling loop. The loop re-reads the inbox and resubscribes
 * whenever the channel is not SUBSCRIBED. Inbox rows pass through deliver(), which filters by
 * recipient, drops echoes and duplicates, then queues each envelope for incoming. send() posts
 * through a separate RPC, and a status StateFlow records diagnostics with shortened ids.
 */
package com.evterio.comm.calls.signaling

import com.evterio.comm.calls.api.CallSignalingClient
import com.evterio.comm.calls.api.LocalCallIdentity
import com.evterio.comm.calls.integration.CallIdentityProvider
import com.evterio.comm.core.callwake.AppForegroundTracker
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/**
 * activeCall drives the poll interval and keeps polling alive in the background. json is used here
 * only to encode outgoing envelopes.
 */
class SupabaseCallSignalingClient(
    private val account: SupabaseClient,
    private val identityProvider: CallIdentityProvider,
    private val activeCall: () -> Boolean = { false },
    internal val json: Json = Json {
        // With encodeDefaults, envelope fields left at their defaults still appear in the
        // p_envelope payload.
        ignoreUnknownKeys = false
        encodeDefaults = true
    }
) : CallSignalingClient {
    // Postgrest and realtime calls go through client, while every auth check reads account.auth.
    private val client = callsBackend(account)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // mutex serializes connect and disconnect. deliveryMutex guards seen and the hand-off to
    // queue, so cleanup never interleaves with a delivery.
    private val mutex = Mutex()
    private val deliveryMutex = Mutex()
    // When 128 envelopes are pending, send suspends while holding deliveryMutex, so a stalled
    // consumer also blocks further deliveries and cleanup.
    private val queue = Channel<CallSignalEnvelope>(capacity = 128)
    // receiveAsFlow hands each envelope to only one collector.
    override val incoming: Flow<CallSignalEnvelope> = queue.receiveAsFlow()
    internal val mutableStatus = MutableStateFlow(CallsV2SignalingStatus())
    val status: StateFlow<CallsV2SignalingStatus> = mutableStatus.asStateFlow()
    private var channel: RealtimeChannel? = null
    private var collector: Job? = null
    private var channelObserver: Job? = null
    private var recovery: Job? = null
    // deliver accepts envelopes only for this identity; null drops them all.
    private var owner: LocalCallIdentity? = null
    private var lastToken: String? = null
    // Insertion order lets the oldest ids be evicted first. The same ids are sent to the server as
    // p_seen_ids.
    private val seen = LinkedHashSet<String>()

    // A failed auth check throws IllegalArgumentException before any state changes.
    override suspend fun connect() = mutex.withLock {
        val identity = identityProvider.currentIdentity()
        require(account.auth.currentUserOrNull()?.id == identity.userId) { "CALLS_AUTH_ID_MISMATCH" }
        val token = requireNotNull(account.auth.currentAccessTokenOrNull()) { "CALLS_AUTH_REQUIRED" }
        val runtime = recovery
        // Calling connect again for the same identity while polling runs returns without
        // resubscribing. After the loop ends itself, isActive is false and everything is rebuilt.
        if (owner == identity && runtime?.isActive == true) return@withLock
        // Clearing seen here means the first inbox read after a reconnect sends an empty seen
        // list.
        cleanupLocked()
        // If the first inbox read fails, owner is reset and the error propagates, so neither
        // realtime nor polling starts.
        try {
            owner = identity
            mutableStatus.value = CallsV2SignalingStatus(
                localUserId = identity.userId.safeId(),
                localDeviceId = identity.deviceId.safeId(),
                recipientFilter = "recipient_user_id=eq.${identity.userId.safeId()}"
            )
            readInbox(identity)
        } catch (e: Throwable) {
            owner = null
            throw e
        }
        lastToken = token
        startRealtime(identity, token)
        // Inbox polling as a fallback to realtime; the interval depends on call and foreground state.
        recovery = scope.launch {
            while (isActive) {
                val status = channel?.status?.value
                // With a call active the interval is 800 ms whatever else holds. Otherwise it is 5
                // min in the background, 60 s when subscribed and 10 s while recovering.
                val interval = when {
                    activeCall() -> ACTIVE_CALL_POLL_MS
                    !AppForegroundTracker.isForeground() -> BACKGROUND_IDLE_POLL_MS
                    status == RealtimeChannel.Status.SUBSCRIBED -> CONNECTED_INBOX_POLL_MS
                    else -> RECOVERY_INBOX_POLL_MS
                }
                delay(interval)
                // In the background with no call the loop only sleeps and reads nothing.
                if (!AppForegroundTracker.isForeground() && !activeCall()) continue
                try {
                    val current = identityProvider.currentIdentity()
                    // A changed identity for the same auth user is only recorded in the catch
                    // below and retried on the next tick.
                    check(current == identity) { "CALLS_SESSION_CHANGED" }
                    require(account.auth.currentUserOrNull()?.id == identity.userId) {
                        "CALLS_AUTH_ID_MISMATCH"
                    }
                    val freshToken = requireNotNull(account.auth.currentAccessTokenOrNull()) { "CALLS_AUTH_REQUIRED" }
                    if (freshToken != lastToken) {
                        client.realtime.setAuth(freshToken)
                        lastToken = freshToken
                    }
                    readInbox(identity)
                    if (channel?.status?.value != RealtimeChannel.Status.SUBSCRIBED) {
                        startRealtime(identity, freshToken)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    mutableStatus.update { it.copy(signalingConnected = false, lastRejectedReason = errorCode("inbox", e)) }
                    // Only a change of auth user ends the loop; clearing owner then makes deliver
                    // drop everything.
                    if (account.auth.currentUserOrNull()?.id != identity.userId) {
                        stopRealtime()
                        owner = null
                        return@launch
                    }
                }
            }
        }
    }

    // Stops any previous channel first. Subscribe failures are recorded in status and not thrown,
    // except for plain cancellation.
    private suspend fun startRealtime(identity: LocalCallIdentity, token: String) {
        stopRealtime()
        val channelId = "calls-inbox-${identity.userId}-${identity.deviceId}"
        val next = client.realtime.channel(channelId) {
        }
        channel = next
        val insertions = next.postgresChangeFlow<PostgresAction.Insert>("public") {
            table = SIGNAL_TABLE
            // The server filters by user only, and deliver checks the device.
            filter("recipient_user_id", FilterOperator.EQ, identity.userId)
        }
        // UNDISPATCHED starts collecting immediately, before this function goes on to wait for the
        // subscription.
        // Each inserted row carries its envelope under "envelope" (InsertCollector).
        collector = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            startRealtimeInserts(insertions, this@SupabaseCallSignalingClient, identity)
        }
        channelObserver = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            next.status.collect { status ->
                mutableStatus.update { it.copy(channelState = status.name) }
            }
        }
        // The inbox read after subscribing picks up rows inserted between the earlier read and the
        // subscription.
        runCatching {
            client.realtime.setAuth(token)
            // The 5 s limit covers both the subscribe call and the wait for SUBSCRIBED.
            withTimeout(5.seconds) {
                subscribeRealtime(next)
                next.status.first { it == RealtimeChannel.Status.SUBSCRIBED }
            }
            readInbox(identity)
        }.onFailure { error ->
            mutableStatus.update {
                // TimeoutCancellationException subclasses CancellationException, so it must be
                // matched first or a timeout would be rethrown.
                it.copy(lastRejectedReason = when (error) {
                    is TimeoutCancellationException -> "realtime_subscribe_timeout"
                    is CancellationException -> throw error
                    else -> errorCode("realtime_subscribe", error)
                })
            }
        }
    }

    private suspend fun readInbox(identity: LocalCallIdentity) {
        // The lock covers only the snapshot, not the network call.
        val seenIds = deliveryMutex.withLock { seen.toList() }
        val inbox = client.postgrest.rpc("read_calls_v2_inbox_v1", buildJsonObject {
            put("p_device_id", identity.deviceId)
            put("p_seen_ids", JsonArray(seenIds.map { JsonPrimitive(it) }))
        }).decodeAs<Inbox>()
        // A response naming a different auth user throws IllegalStateException.
        check(inbox.auth_user_id == identity.userId) { "CALLS_SERVER_AUTH_MISMATCH" }
        mutableStatus.update {
            it.copy(
                signalingConnected = true,
                serverAuthUserId = inbox.auth_user_id.safeId(),
                inboxRows = it.inboxRows + inbox.signals.size,
                lastInboxAtEpochMs = inbox.server_now_epoch_ms
            )
        }
        inbox.signals.forEach { deliver(it, identity, "inbox") }
    }

    // Stale identities or a changed auth user are dropped silently. Address mismatches are
    // recorded as lastRejectedReason.
    internal suspend fun deliver(
        envelope: CallSignalEnvelope,
        identity: LocalCallIdentity,
        source: String
    ) = deliveryMutex.withLock {
        if (owner != identity) return@withLock
        if (account.auth.currentUserOrNull()?.id != identity.userId) return@withLock

        val rejection = when {
            envelope.recipientUserId != identity.userId -> "recipient_user_mismatch"
            // A null recipientDeviceId addresses every device of the user.
            envelope.recipientDeviceId != null &&
                envelope.recipientDeviceId != identity.deviceId -> "recipient_device_mismatch"
            envelope.senderUserId == identity.userId -> "sender_echo"
            else -> null
        }
        if (rejection != null) {
            mutableStatus.update { it.copy(receiverMatchedRecipient = false, lastRejectedReason = rejection) }
            return@withLock
        }
        // Duplicates are dropped without touching status.
        if (envelope.messageId in seen) return@withLock
        // The id is marked seen only after send returns, so an envelope whose send is cancelled
        // can be redelivered.
        queue.send(envelope)
        seen += envelope.messageId
        // Keeps the dedupe set bounded, dropping the oldest ids first.
        while (seen.size > 4096) seen.remove(seen.first())
        mutableStatus.update {
            it.copy(
                targetUserId = envelope.senderUserId.safeId(),
                targetDeviceId = envelope.senderDeviceId.safeId(),
                callId = envelope.callId,
                sessionId = envelope.sessionId,
                receiverMatchedRecipient = true,
                deliveredSignals = it.deliveredSignals + 1,
                callInviteReceived = it.callInviteReceived || envelope.messageType == CallSignalType.CALL_INVITE,
                lastRejectedReason = null,
                lastIngressSource = source
            )
        }
    }

    // Works without connect. Each require throws IllegalArgumentException before any RPC.
    override suspend fun send(envelope: CallSignalEnvelope) {
        val identity = identityProvider.currentIdentity()
        require(account.auth.currentUserOrNull()?.id == identity.userId) { "CALLS_AUTH_ID_MISMATCH" }
        require(envelope.senderUserId == identity.userId && envelope.senderDeviceId == identity.deviceId)
        // Calling yourself is rejected.
        require(envelope.recipientUserId.isNotBlank() && envelope.recipientUserId != identity.userId)
        val invite = envelope.messageType == CallSignalType.CALL_INVITE
        // Only invites are tracked in status; null marks a result still pending.
        if (invite) {
            mutableStatus.update {
                it.copy(
                    targetUserId = envelope.recipientUserId.safeId(),
                    targetDeviceId = envelope.recipientDeviceId?.safeId(),
                    callId = envelope.callId,
                    sessionId = envelope.sessionId,
                    callInviteAttempted = true,
                    callInviteRpcSucceeded = null,
                    signalDatabaseRowCreated = null
                )
            }
        }
        runCatching {
            client.postgrest.rpc(SEND_RPC, buildJsonObject {
                put("p_envelope", json.encodeToJsonElement(envelope))
            }).decodeAs<Boolean>()
        }.onSuccess { accepted ->
            if (invite) {
                mutableStatus.update {
                    it.copy(
                        callInviteRpcSucceeded = true,
                        signalDatabaseRowCreated = accepted
                    )
                }
            }
        }.onFailure { error ->
            if (invite) {
                mutableStatus.update {
                    it.copy(
                        callInviteRpcSucceeded = false,
                        signalDatabaseRowCreated = false,
                        lastRejectedReason = errorCode("send", error)
                    )
                }
            }
            // The error, cancellation included, is rethrown after status is updated.
            throw error
        }
    }

    override suspend fun disconnect() = mutex.withLock { cleanupLocked() }

    private suspend fun stopRealtime() {
        // The collectors are cancelled before the channel is removed, so the old channel stops
        // updating status.
        collector?.cancelAndJoin()
        collector = null
        channelObserver?.cancelAndJoin()
        channelObserver = null
        val current = channel
        if (current != null) {
            // Removal is capped at 2 s, and the local reference is dropped either way.
            withTimeoutOrNull(2.seconds) { client.realtime.removeChannel(current) }
        }
        channel = null
        mutableStatus.update {
            it.copy(
                receiverSubscriptionActive = false,
                channelState = "UNSUBSCRIBED"
            )
        }
    }

    // Callers must hold mutex. Polling stops first so it cannot restart realtime, and clearing
    // seen and queue under deliveryMutex keeps one session's envelopes from reaching the next.
    private suspend fun cleanupLocked() {
        recovery?.cancelAndJoin()
        recovery = null
        stopRealtime()
        owner = null
        deliveryMutex.withLock {
            seen.clear()
            while (queue.tryReceive().isSuccess) Unit
        }
        mutableStatus.update { it.copy(signalingConnected = false) }
    }

    // Example: "abcdefghij" becomes "abcd…ghij", and ids of eight characters or fewer are kept
    // whole.
    private fun String.safeId(): String = if (length <= 8) this else "${take(4)}…${takeLast(4)}"

    // Example: "inbox_IllegalStateException".
    internal fun errorCode(stage: String, error: Throwable): String = "${stage}_${error::class.java.simpleName}"

    // The property names match the RPC's JSON keys.
    @Serializable
    private data class Inbox(
        val auth_user_id: String,
        val server_now_epoch_ms: Long,
        val signals: List<CallSignalEnvelope>
    )

    private companion object {
        /**
         * All intervals are in milliseconds.
         */
        const val RECOVERY_INBOX_POLL_MS = 10_000L
        const val CONNECTED_INBOX_POLL_MS = 60_000L
        const val BACKGROUND_IDLE_POLL_MS = 300_000L
        const val ACTIVE_CALL_POLL_MS = 800L
        const val SEND_RPC = "send_calls_v2_signal_v1"
        const val SIGNAL_TABLE = "calls_v2_signals"
    }
}
