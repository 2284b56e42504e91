/*
 * Exchanges video call signaling envelopes through two database RPCs. send checks one envelope and
 * posts it. start reads the inbox once, then polls it on an IO scope. Each read passes back the
 * ids already delivered, and each returned signal is filtered and deduplicated before it is
 * emitted on incoming. mutex serializes start and stop, which swap the owner identity and the
 * poller, while deliveryMutex guards the seen set and the replay cache.
 */
package com.evterio.comm.video

import com.evterio.comm.calls.api.LocalCallIdentity
import com.evterio.comm.calls.integration.CallIdentityProvider
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/** Thin database PULL plus small bounded RPCs. */
class SupabaseVideoSignalingClient(
    private val account: SupabaseClient,
    private val identityProvider: CallIdentityProvider,
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true },
) {
    // SupervisorJob keeps a failed poll coroutine from cancelling the scope, so a later start can
    // launch a new poller.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex(); private val deliveryMutex = Mutex()
    // New collectors get up to 128 earlier signals from the replay cache, which is cleared
    // whenever the identity starts or stops.
    private val mutableIncoming = MutableSharedFlow<VideoSignalEnvelope>(replay = 128, extraBufferCapacity = 128)
    val incoming: Flow<VideoSignalEnvelope> = mutableIncoming.asSharedFlow()
    // seen keeps insertion order, so the oldest delivered id is the first one dropped when the cap
    // is exceeded.
    private val seen = LinkedHashSet<String>(); private var owner: LocalCallIdentity? = null; private var poller: Job? = null

    suspend fun start(): Unit = mutex.withLock {
        val identity = identityProvider.currentIdentity()
        val current = account.auth.currentUserOrNull()?.id
        require(current == identity.userId) { "VIDEO_AUTH_ID_MISMATCH" }
        // Calling start again for the same identity while its poller runs does nothing, so
        // repeated calls don't restart polling or clear seen ids.
        if (owner == identity && poller?.isActive == true) return
        poller?.cancel(); owner = identity
        // Clear ids and replayed signals from any previous identity before the first read.
        deliveryMutex.withLock { seen.clear(); mutableIncoming.resetReplayCache() }
        // This first read runs in the caller's coroutine, so its failure reaches the caller and no
        // poller is launched.
        readInbox(identity)
        poller = scope.launch {
            while (isActive) {
                delay(POLL_INTERVAL_MS)
                try {
                    // A failed check here is caught by the Throwable branch below like any other
                    // read error.
                    val before = identityProvider.currentIdentity(); check(before == identity) { "VIDEO_IDENTITY_CHANGED" }
                    require(account.auth.currentUserOrNull()?.id == identity.userId) { "VIDEO_AUTH_ID_MISMATCH" }
                    readInbox(identity)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // Keep polling after a failure only while the session still belongs to this identity.
                    if (account.auth.currentUserOrNull()?.id != identity.userId) return@launch
                }
            }
        }
    }

    suspend fun send(envelope: VideoSignalEnvelope): Boolean {
        val identity = identityProvider.currentIdentity(); require(account.auth.currentUserOrNull()?.id == identity.userId) { "VIDEO_AUTH_ID_MISMATCH" }
        require(envelope.senderUserId == identity.userId) { "VIDEO_SENDER_USER_MISMATCH" }
        require(envelope.senderDeviceId == identity.deviceId) { "VIDEO_SENDER_DEVICE_MISMATCH" }
        // A recipient of only whitespace, or the sender's own user, fails before any RPC is made.
        require(envelope.recipientUserId.isNotBlank() && envelope.recipientUserId != identity.userId) { "VIDEO_RECIPIENT_INVALID" }
        return account.postgrest.rpc(SEND_RPC, buildJsonObject { put("p_envelope", json.encodeToJsonElement(envelope)) }).decodeAs()
    }

    // Clearing owner makes deliver drop any signal from a read that is still in flight.
    suspend fun stop() = mutex.withLock { poller?.cancel(); poller = null; owner = null; deliveryMutex.withLock { seen.clear(); mutableIncoming.resetReplayCache() } }

    private suspend fun readInbox(identity: LocalCallIdentity) {
        // The ids are copied under the lock so the RPC does not hold deliveryMutex while it waits
        // on the network.
        val acknowledged = deliveryMutex.withLock { seen.toList() }
        val response = account.postgrest.rpc(READ_RPC, buildJsonObject {
            put("p_device_id", identity.deviceId); put("p_seen_ids", JsonArray(acknowledged.map(::JsonPrimitive)))
        }).decodeAs<Inbox>()
        // If the server reports a different user, all signals from that response are dropped.
        check(response.authUserId == identity.userId) { "VIDEO_SERVER_AUTH_MISMATCH" }
        response.signals.forEach { deliver(it, identity) }
    }

    private suspend fun deliver(signal: VideoSignalEnvelope, identity: LocalCallIdentity) = deliveryMutex.withLock {
        // A signal with no recipientDeviceId goes to every device of the recipient user. Expiry is
        // judged by the local clock, and seen.add returns false for a duplicate id, which is then
        // skipped.
        if (owner == identity && signal.recipientUserId == identity.userId && (signal.recipientDeviceId == null || signal.recipientDeviceId == identity.deviceId) && signal.senderUserId != identity.userId && signal.expiresAtEpochMs > System.currentTimeMillis() && seen.add(signal.messageId)) {
            // Once the cap of 4096 is passed, for example at 4097 ids, the oldest id is removed to
            // get back to 4096.
            while (seen.size > MAX_SEEN) {
                seen.remove(seen.first())
            }
            mutableIncoming.emit(signal)
        }
    }
    @Serializable private data class Inbox(@SerialName("auth_user_id") val authUserId: String, @SerialName("server_now_epoch_ms") val serverNowEpochMs: Long, val signals: List<VideoSignalEnvelope>)
    private companion object { const val SEND_RPC = "send_calls_v2_video_signal_v1"; const val READ_RPC = "read_calls_v2_video_inbox_v1"; const val MAX_SEEN = 4096; const val POLL_INTERVAL_MS = 450L }
}
