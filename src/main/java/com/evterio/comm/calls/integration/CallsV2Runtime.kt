/*
 * Combines one call engine, a signaling client, a WebRTC audio engine, a security layer and a TURN
 * provider into a single app-wide call runtime, and exposes its state as flows. Each UI-facing
 * request method launches the matching suspend method on a background scope and stores any failure
 * as runtimeError instead of throwing. The suspend methods first make sure signaling is started
 * through ensureStarted, switch the device into communication audio mode, and then hand the action
 * to the coordinator. A collector started in init watches every engine snapshot. It drives the
 * ringtone, records finished calls into recentCalls, gives back the audio route and pauses
 * signaling when the app is idle in the background.
 */
package com.evterio.comm.calls.integration

import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import com.evterio.comm.calls.api.CallPeer
import com.evterio.comm.calls.api.CallSessionCoordinator
import com.evterio.comm.calls.diagnostics.CallDiagnosticSnapshot
import com.evterio.comm.calls.diagnostics.InMemoryCallDiagnostics
import com.evterio.comm.calls.media.AuthenticatedTurnProvider
import com.evterio.comm.calls.media.webrtc.WebRtcAudioMediaEngine
import com.evterio.comm.calls.security.TransportAuthenticatedCallSecurity
import com.evterio.comm.calls.signaling.CallsV2SignalingStatus
import com.evterio.comm.calls.signaling.SupabaseCallSignalingClient
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.calls.state.CallSnapshot
import com.evterio.comm.calls.state.SerializedCallEngine
import com.evterio.comm.core.callwake.AppForegroundTracker
import com.evterio.comm.core.settings.CommsDoNotDisturb
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class CallsV2Runtime @Inject constructor(
    @ApplicationContext context: Context,
    client: SupabaseClient,
    private val identityProvider: CommsCallIdentityProvider,
) {
    /**
     * SupervisorJob keeps one failed launch, such as a failed answer, from cancelling the state
     * collector and the other requests that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val appContext = context.applicationContext
    private val diagnostics = InMemoryCallDiagnostics()
    private val engine = SerializedCallEngine(diagnostics = diagnostics)
    /**
     * activeCall reads the engine's current snapshot each time it is invoked and reports true for
     * any phase other than IDLE, ENDED and FAILED.
     */
    private val signaling = SupabaseCallSignalingClient(
        account = client,
        identityProvider = identityProvider,
        activeCall = {
            engine.state.value.phase !in setOf(
                CallPhase.IDLE,
                CallPhase.ENDED,
                CallPhase.FAILED,
            )
        },
    )
    private val media = WebRtcAudioMediaEngine(context)
    private val security = TransportAuthenticatedCallSecurity(identityProvider)
    private val audioManager = context.getSystemService(AudioManager::class.java)
    /**
     * Set when this runtime switches the device into communication mode, so restoreAudioRoute only
     * resets speaker and mode for audio it took over.
     */
    private val callAudioOwned = AtomicBoolean(false)
    /**
     * The TURN provider reads this through a lambda, so it sees the value current at the moment it
     * reads it, not the value at construction.
     */
    private val mutableRelayOnly = MutableStateFlow(false)
    val relayOnly: StateFlow<Boolean> = mutableRelayOnly.asStateFlow()
    private val iceProvider = AuthenticatedTurnProvider(
        account = client,
        identityProvider = identityProvider,
        relayOnly = { mutableRelayOnly.value },
    )
    /**
     * Resolved on first use; every use goes through a safe call, so a null ringtone just stays
     * silent.
     */
    private val ringtone: Ringtone? by lazy {
        RingtoneManager.getRingtone(appContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
    }
    /**
     * Call id now ringing, or null; keeps repeated INCOMING_RINGING snapshots for one call from
     * restarting playback and lets stopRinging return early when nothing plays.
     */
    private var ringingCallId: String? = null
    private val coordinator = CallSessionCoordinator(
        engine = engine,
        signaling = signaling,
        media = media,
        security = security,
        identityProvider = identityProvider,
        iceConfigurationProvider = iceProvider,
        diagnostics = diagnostics,
    )
    /**
     * Serialises ensureStarted and pauseIdleSignaling so a start and a pause cannot interleave
     * around the started flag.
     */
    private val startMutex = Mutex()
    @Volatile private var started = false
    /**
     * Holds only the newest outgoing start; a new request or requestEnd cancels it.
     */
    private var outgoingStartJob: Job? = null

    val state: StateFlow<CallSnapshot> = engine.state
    val signalingStatus: StateFlow<CallsV2SignalingStatus> = signaling.status
    private val mutableRuntimeError = MutableStateFlow<String?>(null)
    val runtimeError: StateFlow<String?> = mutableRuntimeError.asStateFlow()
    private val mutableSpeakerEnabled = MutableStateFlow(false)
    val speakerEnabled: StateFlow<Boolean> = mutableSpeakerEnabled.asStateFlow()
    private val mutableRecentCalls = MutableStateFlow<List<CallsV2RecentCall>>(emptyList())
    val recentCalls: StateFlow<List<CallsV2RecentCall>> = mutableRecentCalls.asStateFlow()
    /**
     * Kept after the snapshot loses its call id, so diagnosticsSnapshot can still find the last
     * call.
     */
    private val lastCallId = AtomicReference<String?>(null)
    /**
     * Prevents recording the same call twice when ENDED is followed by IDLE.
     */
    private var lastRecordedCallId: String? = null
    /**
     * Last snapshot with call id, peer and direction all set, used when a terminal snapshot no
     * longer carries them.
     */
    private var lastLiveSnapshot: CallSnapshot? = null

    init {
        scope.launch {
            state.collect { snapshot ->
                // Incoming calls only ring while the app is in the foreground and Do Not Disturb is off;
                // idle signaling is paused once the process is no longer in the foreground.
                if (
                    snapshot.phase == CallPhase.INCOMING_RINGING &&
                    AppForegroundTracker.isForeground() &&
                    !CommsDoNotDisturb.isEnabled(appContext)
                ) {
                    // Playback starts only on the first snapshot for a new call id; later
                    // snapshots of the same ringing call leave it alone.
                    if (ringingCallId != snapshot.callId) {
                        ringingCallId = snapshot.callId
                        runCatching {
                            // Looping can only be set from API 28; older releases play once.
                            // runCatching keeps a ringtone error from ending the collector.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone?.isLooping = true
                            ringtone?.play()
                        }
                    }
                } else {
                    // Any other phase, or ringing while backgrounded or under Do Not Disturb,
                    // stops playback.
                    stopRinging()
                }
                snapshot.callId?.let(lastCallId::set)
                if (snapshot.callId != null && snapshot.peer != null && snapshot.direction != null) {
                    lastLiveSnapshot = snapshot
                }
                // Runs for every terminal snapshot, including repeats; recordCompletedCallIfNeeded
                // and restoreAudioRoute both guard against doing their work twice.
                if (snapshot.phase in setOf(CallPhase.ENDED, CallPhase.FAILED, CallPhase.IDLE)) {
                    recordCompletedCallIfNeeded(snapshot)
                    restoreAudioRoute()
                    if (snapshot.phase == CallPhase.IDLE && !AppForegroundTracker.isForeground()) {
                        // Launched separately because pauseIdleSignaling suspends on startMutex,
                        // which would otherwise hold up this collector.
                        scope.launch { runCatching { pauseIdleSignaling() } }
                    }
                }
            }
        }
    }

    fun setRelayOnly(enabled: Boolean) {
        // Relay mode can only be changed while no call is in progress.
        if (state.value.phase == CallPhase.IDLE) mutableRelayOnly.value = enabled
    }

    /**
     * Returns true at once only if already started and the channel looks live. Otherwise it runs
     * coordinator.start again, so a dropped connection is restarted by the next call action.
     * Cancellation is rethrown; any other failure is stored as runtimeError and returned as false.
     */
    suspend fun ensureStarted(): Boolean = startMutex.withLock {
        val status = signalingStatus.value
        if (
            started &&
            status.signalingConnected &&
            (status.receiverSubscriptionActive || status.channelState == "SUBSCRIBED")
        ) return@withLock true
        try {
            coordinator.start()
            started = true
            mutableRuntimeError.value = null
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Throwable) {
            mutableRuntimeError.value = failure.message ?: failure::class.java.simpleName
            false
        }
    }

    /**
     * Does nothing in any phase but IDLE; clearing started makes the next ensureStarted run
     * coordinator.start again.
     */
    suspend fun pauseIdleSignaling() = startMutex.withLock {
        if (state.value.phase != CallPhase.IDLE) return@withLock
        runCatching { signaling.disconnect() }
        started = false
        mutableRuntimeError.value = null
    }

    /**
     * Blank or self-targeted ids fail with IllegalArgumentException after signaling starts but
     * before the audio mode changes. The id is trimmed for both the checks and the peer, so " u1 "
     * calls u1.
     */
    suspend fun startOutgoing(peerUserId: String, peerName: String) {
        check(ensureStarted()) { runtimeError.value ?: "Calling unavailable" }
        val local = identityProvider.currentIdentity().userId
        require(peerUserId.trim().isNotBlank()) { "CALL_TARGET_RESOLUTION_FAILED" }
        require(peerUserId.trim() != local) { "CALL_TARGET_RESOLUTION_FAILED: target_is_local_user" }
        enterCallAudioMode()
        coordinator.startOutgoing(CallPeer(peerUserId.trim(), null, peerName.ifBlank { "AnonIncog contact" }))
    }

    fun requestStartOutgoing(peerUserId: String, peerName: String) {
        outgoingStartJob?.cancel()
        mutableRuntimeError.value = null
        outgoingStartJob = scope.launch {
            runCatching { startOutgoing(peerUserId, peerName) }
                .onFailure {
                    // Plain cancellation from a newer request or requestEnd is rethrown, so the
                    // job just stops. A timeout is a CancellationException subclass but is
                    // reported as an error.
                    if (it is CancellationException && it !is TimeoutCancellationException) throw it
                    mutableRuntimeError.value = it.message ?: it::class.java.simpleName
                    // Gives back any audio mode that startOutgoing had already entered.
                    restoreAudioRoute()
                }
        }
    }

    suspend fun answer() {
        check(ensureStarted()) { runtimeError.value ?: "Calling unavailable" }
        enterCallAudioMode()
        coordinator.answer()
    }

    fun requestAnswer() {
        mutableRuntimeError.value = null
        scope.launch { runCatching { answer() }.onFailure { mutableRuntimeError.value = it.message ?: "Unable to answer call" } }
    }

    suspend fun reject() {
        coordinator.reject()
        restoreAudioRoute()
    }

    fun requestReject() {
        scope.launch { runCatching { reject() }.onFailure { mutableRuntimeError.value = it.message ?: "Unable to reject call" } }
    }

    suspend fun end() {
        coordinator.end()
        restoreAudioRoute()
    }

    fun requestEnd() {
        // Cancels an outgoing start still in progress so it cannot go on setting up a call after
        // hang-up.
        outgoingStartJob?.cancel()
        outgoingStartJob = null
        scope.launch { runCatching { end() }.onFailure { mutableRuntimeError.value = it.message ?: "Unable to end call" } }
    }

    suspend fun toggleMute() {
        coordinator.toggleMute()
    }

    fun requestToggleMute() {
        scope.launch { runCatching { toggleMute() }.onFailure { mutableRuntimeError.value = it.message ?: "Mute failed" } }
    }

    /**
     * Enters communication mode first. The flow flips even if the AudioManager call fails or no
     * AudioManager exists; for example, false becomes true and true is returned.
     */
    fun toggleSpeaker(): Boolean {
        enterCallAudioMode()
        val enabled = !mutableSpeakerEnabled.value
        runCatching { audioManager?.isSpeakerphoneOn = enabled }
        mutableSpeakerEnabled.value = enabled
        return enabled
    }

    /**
     * Prefers the live call id, then the last one seen, and returns null if none has been seen.
     */
    fun diagnosticsSnapshot(): CallDiagnosticSnapshot? {
        val callId = state.value.callId ?: lastCallId.get() ?: return null
        return diagnostics.snapshot(callId)
    }

    fun clearRuntimeError() { mutableRuntimeError.value = null }

    private fun recordCompletedCallIfNeeded(snapshot: CallSnapshot) {
        // Uses the terminal snapshot if it still has call id, peer and direction, otherwise the
        // last live snapshot; it records nothing if neither has them.
        val sourceSnapshot = if (snapshot.callId != null && snapshot.peer != null && snapshot.direction != null) snapshot else lastLiveSnapshot
        val source = sourceSnapshot ?: return
        val callId = source.callId ?: return
        // Example: ENDED for call c1 records it and stores c1; a following IDLE that falls back to
        // the same live snapshot stops here.
        if (callId == lastRecordedCallId) return
        val peer = source.peer ?: return
        val direction = source.direction ?: return
        // A call without a start time is stamped with the current time.
        val startedAt = source.startedAtEpochMs ?: System.currentTimeMillis()
        // A call counts as failed on a FAILED phase or a failure reason; it counts as connected
        // only when a connect time is set.
        val failed = snapshot.phase == CallPhase.FAILED || source.failureReason != null
        val entry = CallsV2RecentCall(
            callId = callId,
            peerUserId = peer.userId,
            peerName = peer.displayName.ifBlank { "AnonIncog contact" },
            direction = direction,
            startedAtEpochMs = startedAt,
            connected = source.connectedAtEpochMs != null,
            failed = failed,
        )
        // Keep the 30 most recent calls, newest first, with one entry per call id.
        mutableRecentCalls.value = (listOf(entry) + mutableRecentCalls.value.filterNot { it.callId == callId }).take(30)
        // Example: with 30 entries and a new id, the new call goes first and the oldest entry is
        // dropped, while a repeated id replaces its older entry.
        lastRecordedCallId = callId
        if (snapshot.phase == CallPhase.IDLE) lastLiveSnapshot = null
    }

    private fun enterCallAudioMode() {
        // The flag is set before the mode change, so restoreAudioRoute still resets if setting the
        // mode fails.
        callAudioOwned.set(true)
        runCatching { audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION }
    }

    private fun restoreAudioRoute() {
        // compareAndSet makes the reset run once per enterCallAudioMode, even though terminal
        // snapshots, reject, end and failed starts all call this.
        if (callAudioOwned.compareAndSet(true, false)) {
            runCatching { audioManager?.isSpeakerphoneOn = false }
            mutableSpeakerEnabled.value = false
            runCatching { audioManager?.mode = AudioManager.MODE_NORMAL }
        }
    }

    private fun stopRinging() {
        if (ringingCallId == null) return
        runCatching { ringtone?.stop() }
        ringingCallId = null
    }

    companion object {
        const val CURRENT_LIMITATION = "Foreground recovery candidate. TURN credentials required. Physical audio and relay acceptance pending; background calling is not supported."
        /**
         * Same text as the prefix of the require messages in startOutgoing.
         */
        const val CALL_TARGET_RESOLUTION_FAILED = "CALL_TARGET_RESOLUTION_FAILED"
    }
}
