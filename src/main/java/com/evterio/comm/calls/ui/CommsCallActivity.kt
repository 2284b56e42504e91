/*
 * The activity reads an optional peer id and name from its intent and hosts a Compose voice-call
 * screen that shows the CallsV2Runtime state flows and passes each button press to that runtime.
 * The screen works out a display name and a status label from the current call phase. A set of
 * LaunchedEffects asks for microphone permission, starts an outgoing call once permission is held,
 * answers an accept that was put off for permission, ticks the call timer, and closes the activity
 * when a call ends. An "i" button opens a diagnostics card that re-reads
 * runtime.diagnosticsSnapshot about once per second while it is open.
 */
package com.evterio.comm.calls.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.evterio.comm.calls.api.CandidateType
import com.evterio.comm.calls.diagnostics.CallDiagnosticSnapshot
import com.evterio.comm.calls.diagnostics.SelectedCandidatePair
import com.evterio.comm.calls.integration.CallsV2Runtime
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.core.design.InRangeTheme
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.profile.ProfileAvatar
import com.evterio.comm.domain.model.AppAppearance
import com.evterio.comm.domain.repository.PeopleRepository
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.delay

@AndroidEntryPoint
class CommsCallActivity : Hilt_CommsCallActivity() {

    /**
     * Single call engine: its state flows drive everything on screen, and every call action
     * (start, answer, reject, mute, speaker, end) goes through it.
     */
    @Inject
    lateinit var runtime: CallsV2Runtime

    /**
     * Supplies the contact list, which is used only to pick a display name for the current peer.
     */
    @Inject
    lateinit var people: PeopleRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        // Hilt injects runtime and people during super.onCreate, so neither may be read before
        // this call.
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, and a blank peer id means the screen never
        // starts an outgoing call, as with createIncomingIntent.
        val peerUserId = intent.getStringExtra(EXTRA_PEER_USER_ID).orEmpty()
        val peerName = intent.getStringExtra(EXTRA_PEER_NAME).orEmpty()

        setContent {
            // The call screen always uses the dark appearance, whatever the app-wide setting is.
            InRangeTheme(appearance = AppAppearance.Dark) {
                // finish is passed as the close callback, so the composable decides when the
                // activity leaves.
                CommsVoiceCallScreen(
                    runtime = runtime,
                    people = people,
                    initialPeerUserId = peerUserId,
                    initialPeerName = peerName,
                    onCloseRequested = ::finish,
                )
            }
        }
    }

    companion object {
        /**
         * The keys are private, so callers must build intents through the two factory methods
         * below.
         */
        private const val EXTRA_PEER_USER_ID = "calls_v2_peer_user_id"
        private const val EXTRA_PEER_NAME = "calls_v2_peer_name"

        /**
         * With a non-blank peerUserId, this intent makes the screen ask for the microphone if
         * needed and then call requestStartOutgoing once.
         */
        fun createOutgoingIntent(context: Context, peerUserId: String, peerName: String): Intent {
            return Intent(context, CommsCallActivity::class.java).apply {
                putExtra(EXTRA_PEER_USER_ID, peerUserId)
                putExtra(EXTRA_PEER_NAME, peerName)
            }
        }

        /**
         * Carries no extras, so initialPeerUserId is blank: the screen only shows what the runtime
         * reports, such as an incoming ring, and never starts a call itself.
         */
        fun createIncomingIntent(context: Context): Intent {
            return Intent(context, CommsCallActivity::class.java)
        }
    }
}

/**
 * Keeps no call state of its own: phase, mute, speaker and errors come from the runtime, and the
 * local state only tracks permission, one-shot guards, the timer clock and the diagnostics panel.
 */
@Composable
private fun CommsVoiceCallScreen(
    runtime: CallsV2Runtime,
    people: PeopleRepository,
    initialPeerUserId: String,
    initialPeerName: String,
    onCloseRequested: () -> Unit,
) {
    val context = LocalContext.current
    // These are StateFlows, so collectAsState needs no initial value and each emission recomposes
    // the screen.
    val state by runtime.state.collectAsState()
    val runtimeError by runtime.runtimeError.collectAsState()
    val speakerEnabled by runtime.speakerEnabled.collectAsState()
    val signalingStatus by runtime.signalingStatus.collectAsState()
    // contacts is a plain Flow that starts empty, so the name falls back to runtime or intent
    // values until the first list arrives.
    val contacts by people.contacts().collectAsState(initial = emptyList())
    var localError by remember { mutableStateOf<String?>(null) }
    // Checked once on first composition; after that, only the permission launcher callback changes
    // it.
    var permissionGranted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // Saved across recreation and keyed on the peer id, so rotating the screen does not start the
    // same outgoing call a second time.
    var outgoingAttempted by rememberSaveable(initialPeerUserId) { mutableStateOf(false) }
    // Set when Accept is pressed without permission; the effect keyed on it answers once the grant
    // arrives.
    var pendingAnswer by remember { mutableStateOf(false) }
    // Saved so that a recreated activity still knows a call was live and closes when the phase
    // drops back to IDLE.
    var callWasActive by rememberSaveable { mutableStateOf(false) }
    // Bumped each second while diagnostics are open; it is a remember key that forces a fresh
    // snapshot.
    var diagnosticsTick by remember { mutableIntStateOf(0) }
    var diagnosticsExpanded by remember { mutableStateOf(false) }
    // Only refreshed while connected or reconnecting, so the timer freezes in any other phase.
    var nowEpochMs by remember { mutableLongStateOf(System.currentTimeMillis()) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        permissionGranted = granted
        // A denial also drops a put-off Accept, so a later grant from another prompt does not
        // answer the call by surprise.
        if (!granted) {
            localError = "Microphone permission is required for voice calls."
            pendingAnswer = false
        }
    }

    // Runs again when permission flips; e.g. opened with a peer but no permission it does nothing,
    // and once the grant sets permissionGranted it runs again and starts the call, with
    // outgoingAttempted keeping that to one start.
    LaunchedEffect(initialPeerUserId, permissionGranted) {
        if (initialPeerUserId.isNotBlank() && permissionGranted && !outgoingAttempted) {
            outgoingAttempted = true
            runtime.requestStartOutgoing(initialPeerUserId, initialPeerName)
        }
    }

    // Keyed only on the peer id, so the prompt appears once per peer and is not repeated after a
    // denial; the IDLE "Allow microphone" button is the retry.
    LaunchedEffect(initialPeerUserId) {
        if (initialPeerUserId.isNotBlank() && !permissionGranted) {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Answer once the microphone permission arrives for a deferred accept.
    LaunchedEffect(permissionGranted, pendingAnswer) {
        if (permissionGranted && pendingAnswer) {
            // Clearing the flag first means the restart of this effect, caused by the key change,
            // finds nothing to do and requestAnswer runs only once.
            pendingAnswer = false
            runtime.requestAnswer()
        }
    }

    // Close the screen when an active call falls back to idle, or shortly after it ends.
    LaunchedEffect(state.phase) {
        // Any phase other than IDLE, ENDED or FAILED counts as a live call and sets the flag.
        if (state.phase !in setOf(CallPhase.IDLE, CallPhase.ENDED, CallPhase.FAILED)) {
            callWasActive = true
        }
        // A screen that opens while the runtime is still IDLE stays open; it closes on IDLE only
        // after a call has been live.
        if (callWasActive && state.phase == CallPhase.IDLE) {
            onCloseRequested()
        }
        // The 600 ms pause lets "Call ended" show; if the phase changes meanwhile, the effect is
        // cancelled and this close is skipped. FAILED never closes by itself and waits for Done.
        if (state.phase == CallPhase.ENDED) {
            delay(600)
            onCloseRequested()
        }
    }

    // Reading state inside the loop goes through the delegate, so each pass sees the current
    // phase; the loop stops within a second of leaving CONNECTED or RECONNECTING.
    LaunchedEffect(state.phase, state.connectedAtEpochMs) {
        while (state.phase == CallPhase.CONNECTED || state.phase == CallPhase.RECONNECTING) {
            nowEpochMs = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // A new callId or phase restarts the loop, which bumps the tick at once, so the open card
    // refreshes immediately on those changes as well as every second.
    LaunchedEffect(diagnosticsExpanded, state.callId, state.phase) {
        while (diagnosticsExpanded) {
            diagnosticsTick += 1
            delay(1_000)
        }
    }

    // Back ends a live call before closing; INCOMING_RINGING counts as live here, so back while
    // ringing calls requestEnd, not requestReject.
    BackHandler {
        if (state.phase !in setOf(CallPhase.IDLE, CallPhase.ENDED, CallPhase.FAILED)) {
            runtime.requestEnd()
        }
        onCloseRequested()
    }

    // A blank runtime peer id falls back to the intent id; if both are blank the result is null,
    // which then becomes the avatar seed.
    val activePeerId = state.peer?.userId?.takeIf { it.isNotBlank() } ?: initialPeerUserId.takeIf { it.isNotBlank() }
    // Name order: matching contact, then the runtime display name unless blank or the placeholder
    // text, then the intent name, then the placeholder; so a runtime name equal to the placeholder
    // still lets a non-blank intent name win.
    val contactName = contacts.firstOrNull { it.remoteUserId == activePeerId }?.let { ContactIdentity.primary(it) }
        ?: state.peer?.displayName?.takeIf { it.isNotBlank() && it != "AnonIncog contact" }
        ?: initialPeerName.takeIf { it.isNotBlank() }
        ?: "AnonIncog contact"
    // The when covers every CallPhase with no else, so a new phase will not compile until it gets
    // a label here.
    val statusLabel = when (state.phase) {
        CallPhase.INCOMING_RINGING -> "Incoming call"
        CallPhase.OUTGOING_RINGING, CallPhase.PREPARING, CallPhase.SIGNALING -> "Calling…"
        CallPhase.ANSWERING, CallPhase.CONNECTING -> "Connecting…"
        // Recomputed each time the one-second tick updates nowEpochMs.
        CallPhase.CONNECTED -> formatDuration(state.connectedAtEpochMs, nowEpochMs)
        CallPhase.RECONNECTING -> "Reconnecting…"
        CallPhase.ENDING -> "Ending…"
        CallPhase.ENDED -> "Call ended"
        CallPhase.FAILED -> "Call failed"
        // IDLE with a peer id means the screen is waiting for permission or for the runtime to
        // leave IDLE.
        CallPhase.IDLE -> if (initialPeerUserId.isNotBlank()) "Preparing call…" else "Voice call"
    }
    Surface(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 28.dp),
        ) {
            // Shows or hides the diagnostics card; the refresh loop runs only while it is open.
            IconButton(
                onClick = { diagnosticsExpanded = !diagnosticsExpanded },
                modifier = Modifier.align(Alignment.TopEnd),
            ) { androidx.compose.material3.Text("i") }
            // SpaceBetween places the header at the top, the controls in the middle, and the card
            // or spacer at the bottom.
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Spacer(Modifier.height(36.dp))
                    // The avatar seed is the resolved peer id, so every name source for one peer
                    // shares the same avatar.
                    ProfileAvatar(
                        seed = activePeerId,
                        fallbackLabel = contactName,
                        modifier = Modifier.size(112.dp),
                    )
                    Text(
                        text = contactName,
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = statusLabel,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The enum name is made readable, so a name in the form A_B shows as "a b".
                    state.failureReason?.let { failure ->
                        Text(
                            text = failure.name.replace('_', ' ').lowercase(),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    (localError ?: runtimeError)?.let { message ->
                        Text(text = message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                    }
                }

                // Which controls show depends only on the phase: answer and decline, permission
                // retry, done, or in-call controls.
                when (state.phase) {
                    CallPhase.INCOMING_RINGING -> {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Decline closes right away, without waiting for the runtime to reach
                            // ENDED.
                            OutlinedButton(
                                onClick = { runtime.requestReject(); onCloseRequested() },
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                            ) { androidx.compose.material3.Text("Decline") }
                            // With permission this answers at once; otherwise it marks the answer
                            // as pending and prompts, and the pending-answer effect answers after
                            // the grant.
                            Button(onClick = {
                                if (permissionGranted) {
                                    runtime.requestAnswer()
                                } else {
                                    pendingAnswer = true
                                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            }) { androidx.compose.material3.Text("Accept") }
                        }
                    }
                    CallPhase.IDLE -> {
                        // Shown only for outgoing calls whose one automatic prompt was denied,
                        // giving the user a way to ask again.
                        if (!permissionGranted && initialPeerUserId.isNotBlank()) {
                            Button(onClick = {
                                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }) { androidx.compose.material3.Text("Allow microphone") }
                        }
                    }
                    // ENDED also closes itself after 600 ms, so Done matters mostly for FAILED.
                    CallPhase.ENDED, CallPhase.FAILED -> {
                        Button(onClick = onCloseRequested) { androidx.compose.material3.Text("Done") }
                    }
                    else -> {
                        // The remaining phases are ringing out, preparing, signaling, answering,
                        // connecting, connected, reconnecting and ending, and all of them get
                        // mute, speaker and end.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            FilledTonalButton(onClick = { runtime.requestToggleMute() }) {
                                // The label follows state.muted from the runtime, not a local
                                // flag, so it changes only once the runtime reports the change.
                                androidx.compose.material3.Text(if (state.muted) "Unmute" else "Mute")
                            }
                            FilledTonalButton(onClick = { runtime.toggleSpeaker() }) {
                                // The label names the route a tap switches to, not the one in use
                                // now.
                                androidx.compose.material3.Text(if (speakerEnabled) "Phone" else "Speaker")
                            }
                            // End closes the screen right away after asking the runtime to end the
                            // call.
                            Button(
                                onClick = { runtime.requestEnd(); onCloseRequested() },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.error,
                                    contentColor = MaterialTheme.colorScheme.onError,
                                ),
                            ) { androidx.compose.material3.Text("End") }
                        }
                    }
                }

                if (diagnosticsExpanded) {
                    // Recomputed only when the tick, callId or phase changes, so about once per
                    // second; without a runtime snapshot it falls back to one holding only the
                    // callId, or "n/a" when there is no call.
                    val diagnostics = remember(diagnosticsTick, state.callId, state.phase) {
                        runtime.diagnosticsSnapshot() ?: CallDiagnosticSnapshot(callId = state.callId ?: "n/a")
                    }
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            val local = diagnostics.localIceCandidates
                            val remote = diagnostics.remoteIceCandidates
                            val lastSelected = diagnostics.lastSelectedPair
                            // Null or unlisted transport paths show as "Pending".
                            val transportSelectionLabel = when {
                                diagnostics.transportPath == com.evterio.comm.calls.state.CallTransportPath.DIRECT -> "LAN (host)"
                                diagnostics.transportPath == com.evterio.comm.calls.state.CallTransportPath.SFU -> "SFU relay"
                                diagnostics.transportPath == com.evterio.comm.calls.state.CallTransportPath.STUN_DIRECT -> "Cloud STUN direct"
                                diagnostics.transportPath == com.evterio.comm.calls.state.CallTransportPath.STUN_RELAY -> "Cloud STUN relay"
                                diagnostics.transportPath == com.evterio.comm.calls.state.CallTransportPath.TURN_RELAY -> "Cloud TURN relay"
                                else -> "Pending"
                            }
                            androidx.compose.material3.Text("callId: ${diagnostics.callId}")
                            androidx.compose.material3.Text("peerId: ${diagnostics.peerId ?: "n/a"}")
                            // Comes from the live signalingStatus flow, not from the snapshot, so
                            // it can update between snapshot refreshes.
                            androidx.compose.material3.Text("signaling: ${signalingStatus.channelState.lowercase()}")
                            androidx.compose.material3.Text("rtcState: ${diagnostics.signalingState ?: "n/a"}")
                            androidx.compose.material3.Text("iceState: ${diagnostics.iceConnectionState ?: "n/a"}")
                            androidx.compose.material3.Text("iceGatheringState: ${diagnostics.iceGatheringState}")
                            androidx.compose.material3.Text("peerConnectionState: ${diagnostics.peerConnectionState}")
                            androidx.compose.material3.Text("localSdpSet: ${diagnostics.localDescriptionSet}")
                            androidx.compose.material3.Text("remoteSdpSet: ${diagnostics.remoteDescriptionSet}")
                            androidx.compose.material3.Text("localSdpType: ${diagnostics.localSdpType ?: "n/a"}")
                            androidx.compose.material3.Text("remoteSdpType: ${diagnostics.remoteSdpType ?: "n/a"}")
                            androidx.compose.material3.Text("localCandidates: ${diagnostics.localIceCandidateCount ?: "n/a"}")
                            androidx.compose.material3.Text("remoteCandidates: ${diagnostics.remoteIceCandidateCount ?: "n/a"}")
                            androidx.compose.material3.Text("localCandidateSummary: ${local.types.toIceCandidateTypeSummary()}")
                            androidx.compose.material3.Text("remoteCandidateSummary: ${remote.types.toIceCandidateTypeSummary()}")
                            androidx.compose.material3.Text("remoteStreamDetected: ${diagnostics.remoteStreamDetected}")
                            androidx.compose.material3.Text("remoteAudioTrackCount: ${diagnostics.remoteAudioTrackCount}")
                            // Null track flags show as false, not n/a, unlike most other fields.
                            androidx.compose.material3.Text("localAudioTrackEnabled: ${diagnostics.localAudioTrackEnabled ?: false}")
                            androidx.compose.material3.Text("remoteAudioTrackEnabled: ${diagnostics.remoteAudioTrackEnabled ?: false}")
                            androidx.compose.material3.Text("audioSendAllowed: ${diagnostics.audioSendAllowed}")
                            androidx.compose.material3.Text("audioReceiveAllowed: ${diagnostics.audioReceiveAllowed}")
                            androidx.compose.material3.Text("transportPath: ${transportSelectionLabel}")
                            androidx.compose.material3.Text("selectedRoute: ${diagnostics.toSelectedRouteForUi()}")
                            androidx.compose.material3.Text("selectedLocalCandidateType: ${diagnostics.localCandidateType}")
                            androidx.compose.material3.Text("selectedRemoteCandidateType: ${diagnostics.remoteCandidateType}")
                            androidx.compose.material3.Text("lastSelectedPair: ${lastSelected.toSelectedPairSummary()}")
                            androidx.compose.material3.Text("transportFailureHint: ${diagnostics.transportFailureHint}")
                            androidx.compose.material3.Text("failureReason: ${diagnostics.disconnectReason ?: "n/a"}")
                            androidx.compose.material3.Text("lastIceError: ${diagnostics.lastIceError ?: "n/a"}")
                            androidx.compose.material3.Text("vpnActive: ${diagnostics.vpnActive ?: "n/a"}")
                            androidx.compose.material3.Text("vpnAssistApplied: ${diagnostics.vpnAssistApplied}")
                            androidx.compose.material3.Text("speakerRouteLabel: ${diagnostics.speakerRouteLabel ?: "n/a"}")
                            androidx.compose.material3.Text("audioRouteLabel: ${diagnostics.audioRouteLabel ?: "n/a"}")
                            androidx.compose.material3.Text("audioModeLabel: ${diagnostics.audioModeLabel ?: "idle"}")
                            androidx.compose.material3.Text("deviceLabel: ${diagnostics.deviceLabel ?: "unknown"}")
                            // Formats the TURN credential fetch time as HH:mm:ss in the device's
                            // default time zone; Locale.US keeps the digits ASCII.
                            val fetchedLabel = diagnostics.fetchedTurnCredentialsAtEpochMs?.let { epoch ->
                                SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(epoch))
                            } ?: "n/a"
                            androidx.compose.material3.Text("fetchedTurnCredentialsAt: $fetchedLabel")
                            androidx.compose.material3.Text("turnExpiresAt: ${diagnostics.expiresAt ?: "n/a"}")
                            androidx.compose.material3.Text("iceServerSummary: ${diagnostics.iceServerSummary}")
                        }
                    }
                } else {
                    // Keeps a small gap at the bottom when the card is hidden.
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

/**
 * Gives the time since connect as minutes:seconds with no hour field, e.g. 3,725,000 ms gives 3725
 * s and so "62:05"; a clock earlier than the connect time shows "0:00", and a missing connect time
 * shows "Connected".
 */
private fun formatDuration(connectedAtEpochMs: Long?, nowEpochMs: Long): String {
    if (connectedAtEpochMs != null) {
        val seconds = ((nowEpochMs - connectedAtEpochMs).coerceAtLeast(0L) / 1_000L).toInt()
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }
    return "Connected"
}

// Counts each gathered candidate type, e.g. "host×2, relay×1"; "none" when nothing was gathered.
private fun List<CandidateType>.toIceCandidateTypeSummary(): String =
    if (isEmpty()) "none" else groupingBy { it }.eachCount().entries.joinToString { (type, count) -> "${type.name.lowercase()}×$count" }

// Shows the last selected pair as "local → remote", or n/a before ICE selected one.
private fun SelectedCandidatePair?.toSelectedPairSummary(): String =
    this?.let { "${it.localType.name.lowercase()} → ${it.remoteType.name.lowercase()}" } ?: "n/a"

// The route media takes now, from the selected candidate types; relay when TURN carries it.
private fun CallDiagnosticSnapshot.toSelectedRouteForUi(): String = when {
    // turnUsed is checked first, so a TURN route reads as relay even when the candidate types are
    // still UNKNOWN.
    turnUsed -> "relay (${localCandidateType.name.lowercase()} → ${remoteCandidateType.name.lowercase()})"
    // Only both types UNKNOWN gives "pending"; if just one is unknown, the route shows as direct
    // with "unknown" on that side.
    localCandidateType == CandidateType.UNKNOWN && remoteCandidateType == CandidateType.UNKNOWN -> "pending"
    else -> "direct (${localCandidateType.name.lowercase()} → ${remoteCandidateType.name.lowercase()})"
}
