/*
 * Runs a real CallSessionCoordinator against recording fakes for signaling and media, a
 * hand-driven clock in an AtomicLong, and timers that release only when a test fires them. Tests
 * build inbound envelopes with fromBob and feed them through receive or mediaEvent. They then
 * inspect what the fakes recorded, the engine phase and the diagnostic entries. The one `now`
 * value feeds diagnostics, the coordinator clock and envelope timestamps, so setting it moves all
 * three together. Timer-driven work runs on the fixture's own Default-dispatcher scope, so tests
 * poll with eventually, and close cancels that scope.
 */
package com.evterio.comm.calls.api

import com.evterio.comm.calls.diagnostics.InMemoryCallDiagnostics
import com.evterio.comm.calls.integration.CallIdentityProvider
import com.evterio.comm.calls.media.CallIceConfigurationProvider
import com.evterio.comm.calls.media.CallIcePolicy
import com.evterio.comm.calls.security.TransportAuthenticatedCallSecurity
import com.evterio.comm.calls.signaling.CallSignalEnvelope
import com.evterio.comm.calls.signaling.CallSignalType
import com.evterio.comm.calls.signaling.CallTakenPayload
import com.evterio.comm.calls.signaling.IceSignalPayload
import com.evterio.comm.calls.signaling.SdpSignalPayload
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.calls.state.SerializedCallEngine
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * One device of Alice ("alice-phone") running a real coordinator, engine, guard, security and
 * diagnostics, with the backend, WebRTC and the clock replaced by recorders. Bob is the peer.
 */
internal class CallTestFixture(
    var icePolicy: () -> CallIcePolicy = { CallIcePolicy(listOf(TURN_SERVER), relayOnly = true) },
) : AutoCloseable {
    // Read through lambdas on every use, so a test that sets a new value affects the next read
    // without rebuilding anything.
    val now = AtomicLong(1_000_000L)
    val timers = ManualTimers()
    val signaling = RecordingSignaling()
    val media = RecordingMedia()
    val diagnostics = InMemoryCallDiagnostics(clock = { now.get() })
    val engine = SerializedCallEngine(diagnostics)
    private val identity = object : CallIdentityProvider {
        override suspend fun currentIdentity() = LocalCallIdentity("alice", "alice-phone")
    }
    // SupervisorJob keeps one failed child coroutine from cancelling the rest of this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val coordinator = CallSessionCoordinator(
        engine = engine,
        signaling = signaling,
        media = media,
        security = TransportAuthenticatedCallSecurity(identity),
        identityProvider = identity,
        iceConfigurationProvider = object : CallIceConfigurationProvider {
            // Calls the icePolicy var on each request, so a test can reassign it after
            // construction and the next lookup sees the new policy.
            override suspend fun currentPolicy() = icePolicy()
        },
        diagnostics = diagnostics,
        clock = { now.get() },
        sleep = timers::sleep,
        policy = CallSessionCoordinator.RuntimePolicy(ringTimeoutMs = RING_MS, mediaTimeoutMs = MEDIA_MS),
        scope = scope,
    )
    // Shared by all fromBob envelopes, so sequence numbers rise strictly from 1 across every
    // sender and device.
    private val sequence = AtomicLong(0)

    val phase: CallPhase get() = engine.state.value.phase
    // requireNotNull throws IllegalArgumentException while the engine has no call, and fromBob's
    // defaults read these, so fromBob needs explicit ids before a call exists.
    val callId: String get() = requireNotNull(engine.state.value.callId)
    val sessionId: String get() = requireNotNull(engine.state.value.sessionId)

    /** A signal from one of Bob's devices to Alice, valid for a minute. */
    fun fromBob(
        type: CallSignalType,
        callId: String = this.callId,
        sessionId: String = this.sessionId,
        payload: JsonObject = JsonObject(emptyMap()),
        device: String = "bob-phone",
        sender: String = "bob",
        recipientDevice: String? = null,
        messageId: String = UUID.randomUUID().toString(),
        expiresInMs: Long = 60_000,
    ) = CallSignalEnvelope(
        messageId = messageId,
        callId = callId,
        sessionId = sessionId,
        senderUserId = sender,
        senderDeviceId = device,
        recipientUserId = "alice",
        recipientDeviceId = recipientDevice,
        sequenceNumber = sequence.incrementAndGet(),
        createdAtEpochMs = now.get(),
        expiresAtEpochMs = now.get() + expiresInMs,
        messageType = type,
        payload = payload,
    )

    // Calls the coordinator directly rather than emitting on the signaling flow, so the signal is
    // handled before this returns.
    suspend fun receive(envelope: CallSignalEnvelope) = coordinator.handleSignal(envelope)

    /** A media event of the current session, as the media engine reports it. */
    suspend fun mediaEvent(event: MediaEvent) =
        coordinator.handleMediaEvent(MediaEvent.Session(callId, sessionId, event))

    fun sentTypes(): List<CallSignalType> = signaling.sent.map { it.messageType }

    // Formats each entry as its event name, adding ":reason" when a reason field exists; a call id
    // with no snapshot gives an empty list.
    fun diagnosticEvents(callId: String): List<String> =
        diagnostics.snapshot(callId)?.entries.orEmpty().map { entry ->
            entry.event + entry.fields["reason"]?.let { ":$it" }.orEmpty()
        }

    /** Waits up to five seconds for work done on the coordinator's own scope (timers). */
    fun eventually(condition: () -> Boolean) {
        // Uses wall-clock time, not `now`, because it waits on real background threads.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not reached" }
            Thread.sleep(10)
        }
    }

    override fun close() = scope.cancel()

    companion object {
        const val RING_MS = 1_000L
        const val MEDIA_MS = 2_000L
        val TURN_SERVER = IceServerConfig(listOf("turn:turn.example:3478?transport=udp"), "user", "secret")
        // encodeDefaults makes fields left at their default values still appear in the built
        // payload objects.
        private val json = Json { encodeDefaults = true }
        fun sdp(text: String) = json.encodeToJsonElement(SdpSignalPayload.serializer(), SdpSignalPayload(text)).jsonObject
        fun ice(candidate: String) =
            json.encodeToJsonElement(IceSignalPayload.serializer(), IceSignalPayload("0", 0, candidate)).jsonObject
        fun taken(device: String) =
            json.encodeToJsonElement(CallTakenPayload.serializer(), CallTakenPayload(device)).jsonObject
    }
}

/** Timers that fire only when the test says so, by their duration. */
internal class ManualTimers {
    /**
     * Each entry pairs a requested duration with the gate its sleeper awaits; sleepers add from
     * coroutine threads while the test thread fires.
     */
    private val pending = CopyOnWriteArrayList<Pair<Long, CompletableDeferred<Unit>>>()

    suspend fun sleep(ms: Long) {
        val gate = CompletableDeferred<Unit>()
        pending += ms to gate
        gate.await()
    }

    fun fire(ms: Long) {
        // Releases every pending sleeper of that duration at once and leaves other durations
        // waiting. A fire before the sleep registers does nothing, and that later sleep then
        // waits, so tests can check waiting first.
        pending.filter { it.first == ms }.forEach { pending.remove(it); it.second.complete(Unit) }
    }

    /**
     * True only while a sleeper of that duration is still blocked on an uncompleted gate.
     */
    fun waiting(ms: Long): Boolean = pending.any { it.first == ms && it.second.isActive }
}

internal class RecordingSignaling : CallSignalingClient {
    /**
     * No replay or buffer; the fixture hands signals straight to the coordinator through receive
     * instead of this flow.
     */
    override val incoming = MutableSharedFlow<CallSignalEnvelope>()
    val sent = CopyOnWriteArrayList<CallSignalEnvelope>()

    override suspend fun connect() = Unit
    override suspend fun disconnect() = Unit
    override suspend fun send(envelope: CallSignalEnvelope) {
        sent += envelope
    }
}

internal class RecordingMedia : MediaEngine {
    /**
     * The 64-slot buffer lets emitters run ahead of a slower collector instead of suspending.
     */
    override val events = MutableSharedFlow<MediaEvent>(extraBufferCapacity = 64)
    val prepared = CopyOnWriteArrayList<MediaSessionConfig>()
    val acceptedOffers = CopyOnWriteArrayList<String>()
    val appliedAnswers = CopyOnWriteArrayList<String>()
    val remoteCandidates = CopyOnWriteArrayList<String>()
    val muted = CopyOnWriteArrayList<Boolean>()
    @Volatile var closes = 0

    override suspend fun prepare(config: MediaSessionConfig) {
        prepared += config
    }
    /**
     * Fixed SDP strings let tests assert exactly which text was sent, accepted or applied.
     */
    override suspend fun createOffer() = "offer-sdp"
    override suspend fun acceptOfferAndCreateAnswer(offerSdp: String): String {
        acceptedOffers += offerSdp
        return "answer-sdp"
    }
    override suspend fun applyAnswer(answerSdp: String) {
        appliedAnswers += answerSdp
    }
    override suspend fun addRemoteIceCandidate(sdpMid: String?, sdpMLineIndex: Int, candidate: String) {
        remoteCandidates += candidate
    }
    override suspend fun setMuted(muted: Boolean) {
        this.muted += muted
    }
    override suspend fun restartIce(): String? = null
    override suspend fun close() {
        closes += 1
    }
}
