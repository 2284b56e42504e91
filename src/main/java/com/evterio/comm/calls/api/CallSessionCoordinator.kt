package com.evterio.comm.calls.api

import com.evterio.comm.calls.integration.CallIdentityProvider
import com.evterio.comm.calls.media.CallIceConfigurationProvider
import com.evterio.comm.calls.signaling.CallSignalEnvelope
import com.evterio.comm.calls.signaling.CallSignalingGuard
import com.evterio.comm.calls.signaling.IceSignalPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class CallSessionCoordinator(
    private val engine: CallEngine,
    private val signaling: CallSignalingClient,
    private val media: MediaEngine,
    private val security: CallSecurity,
    private val identityProvider: CallIdentityProvider,
    private val iceConfigurationProvider: CallIceConfigurationProvider,
    private val diagnostics: CallDiagnostics,
    private val json: Json = Json {
        /**
         * Decoding fails on any field this model does not declare.
         */
        ignoreUnknownKeys = false
        /**
         * Fields still at their default value are written out too.
         */
        encodeDefaults = true
    },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val policy: RuntimePolicy = RuntimePolicy(),
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val operationMutex = Mutex()
    private val signalSequenceMutex = Mutex()
    private val signalGuard = CallSignalingGuard()

    private var signalJob: Job? = null
    private var mediaJob: Job? = null
    private var mediaTimeoutJob: Job? = null
    private var ringTimeoutJob: Job? = null
    private var localIdentity: LocalCallIdentity? = null

    private var nextSequence = 0L
    private var acceptSignalSent = false
    private var endingSignalSent = false
    private var remoteSdpReady = false
    private var mediaPrepared = false
    private var answerRequested = false
    private var allowLocalIceSend = false
    private var selectedRemoteDeviceId: String? = null

    private val pendingRemoteAnswers = linkedMapOf<String, String>()
    private val pendingRemoteIce: ArrayDeque<Pair<String, IceSignalPayload>> = ArrayDeque()
    private val pendingLocalIce: ArrayDeque<MediaEvent.LocalIceCandidate> =
        ArrayDeque()
    private val preInviteSignals = linkedMapOf<String, MutableList<CallSignalEnvelope>>()
    private val endedSessions = linkedSetOf<String>()
    // Serializes start() only; operationMutex and signalSequenceMutex are separate locks.
    private val startupMutex = Mutex()

    // Launches the signal and media collectors unless they are already running, then connects signaling.
    suspend fun start() {
        // Holding startupMutex keeps concurrent start() calls from both seeing no active job and
        // launching duplicate collectors.
        startupMutex.withLock {
            // A null, completed or cancelled job is relaunched; a running one is kept, so calling
            // start() again adds no second collector.
            if (signalJob?.isActive != true) {
                // UNDISPATCHED runs the collector up to its first suspension right away, so
                // collection has begun before connect() below is called.
                signalJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    signaling.incoming.collect { envelope ->
                        handleIncomingSignalLocked(envelope)
                    }
                }
            }
            if (mediaJob?.isActive != true) {
                mediaJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    media.events.collect { event ->
                        handleMediaEventLocked(event)
                    }
                }
            }
            // Connect only after both collectors exist.
            signaling.connect()
        }
    }
}
