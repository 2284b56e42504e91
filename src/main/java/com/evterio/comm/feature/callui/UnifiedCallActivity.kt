package com.evterio.comm.feature.callui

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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.evterio.comm.calls.integration.CallsV2Runtime
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.core.design.InRangeTheme
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.runtime.LiveRuntimeManager
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.model.AppAppearance
import com.evterio.comm.domain.repository.PeopleRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.delay

/**
 * The app's voice call screen. CallPresentationCallbacks sends outgoing calls here in place of the
 * library's CommsCallActivity, and the incoming-call screen and notification open it for a call
 * already answered.
 */
@AndroidEntryPoint
class UnifiedCallActivity : Hilt_UnifiedCallActivity() {

    @Inject
    lateinit var runtime: CallsV2Runtime

    @Inject
    lateinit var auth: SupabaseAuthManager

    @Inject
    lateinit var featureRuntime: LiveRuntimeManager

    @Inject
    lateinit var people: PeopleRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings: an incoming intent carries no peer, and then
        // nothing is dialled.
        val peerUserId = intent.getStringExtra(EXTRA_PEER_USER_ID).orEmpty()
        val peerName = intent.getStringExtra(EXTRA_PEER_NAME).orEmpty()
        setContent {
            InRangeTheme(appearance = AppAppearance.Dark) {
                UnifiedCallScreen(
                    runtime = runtime,
                    people = people,
                    peerUserId = peerUserId,
                    peerName = peerName,
                    // Only a signed-in, non-anonymous account places calls.
                    canPlaceCalls = auth.readyForRemoteWork(),
                    // The server can switch the speaker route control off; it is shown otherwise.
                    speakerControl = featureRuntime.existingCapability(CALL_AUDIO_FEATURE),
                    onClose = ::finish,
                )
            }
        }
    }

    companion object {
        private const val EXTRA_PEER_USER_ID = "callui_peer_user_id"
        private const val EXTRA_PEER_NAME = "callui_peer_name"
        private const val CALL_AUDIO_FEATURE = "vc185_call_audio"

        fun createOutgoingIntent(context: Context, peerUserId: String, peerName: String): Intent =
            Intent(context, UnifiedCallActivity::class.java)
                .putExtra(EXTRA_PEER_USER_ID, peerUserId)
                .putExtra(EXTRA_PEER_NAME, peerName)

        /**
         * No peer extras: the screen shows the call the runtime already holds.
         */
        fun createIncomingIntent(context: Context): Intent = Intent(context, UnifiedCallActivity::class.java)
    }
}

@Composable
private fun UnifiedCallScreen(
    runtime: CallsV2Runtime,
    people: PeopleRepository,
    peerUserId: String,
    peerName: String,
    canPlaceCalls: Boolean,
    speakerControl: Boolean,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val state by runtime.state.collectAsState()
    val runtimeError by runtime.runtimeError.collectAsState()
    val speakerEnabled by runtime.speakerEnabled.collectAsState()
    val contacts by remember { people.contacts() }.collectAsState(initial = emptyList())
    var localError by remember { mutableStateOf<String?>(null) }
    // Saved per peer, so a rotation does not dial a second time.
    var outgoingAttempted by rememberSaveable(peerUserId) { mutableStateOf(false) }
    // Saved so the IDLE phase the screen starts in does not close it before the call begins.
    var callWasActive by rememberSaveable { mutableStateOf(false) }
    var nowEpochMs by remember { mutableLongStateOf(System.currentTimeMillis()) }

    fun startOutgoing() {
        if (outgoingAttempted) return
        outgoingAttempted = true
        if (canPlaceCalls) runtime.requestStartOutgoing(peerUserId, peerName) else localError = "Sign in to place calls."
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startOutgoing() else localError = "Microphone permission is required for voice calls."
    }
    // An outgoing call starts once the microphone may be used; the permission is asked first.
    LaunchedEffect(peerUserId) {
        if (peerUserId.isBlank() || outgoingAttempted) return@LaunchedEffect
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (granted) startOutgoing() else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
    // Closes once a call that was under way is back to IDLE, or shortly after it ended. FAILED
    // stays on screen with its message until Done is pressed.
    LaunchedEffect(state.phase) {
        if (state.phase !in setOf(CallPhase.IDLE, CallPhase.ENDED, CallPhase.FAILED)) callWasActive = true
        if (callWasActive && state.phase == CallPhase.IDLE) onClose()
        if (state.phase == CallPhase.ENDED) {
            delay(600)
            onClose()
        }
    }
    // Ticks the call timer while connected or reconnecting.
    LaunchedEffect(state.phase, state.connectedAtEpochMs) {
        while (state.phase == CallPhase.CONNECTED || state.phase == CallPhase.RECONNECTING) {
            nowEpochMs = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Back ends a call still in progress before leaving.
    BackHandler {
        if (state.phase !in setOf(CallPhase.IDLE, CallPhase.ENDED, CallPhase.FAILED)) runtime.requestEnd()
        onClose()
    }

    // An answered incoming call's intent carries no name and the runtime's peer holds the
    // placeholder; the saved contact of that peer names the caller.
    val name = state.peer?.displayName?.takeIf { it.isNotBlank() && it != "AnonIncog contact" }
        ?: contacts.firstOrNull { it.remoteUserId == state.peer?.userId }?.let { ContactIdentity.primary(it) }
        ?: peerName.ifBlank { "AnonIncog contact" }
    // Only a failed call or a runtime error shows a message, and only in its safe wording.
    val failure = localError ?: SafeCallFailurePresentation.message(
        context,
        runtimeError ?: state.failureReason?.takeIf { state.phase == CallPhase.FAILED }?.name?.replace('_', ' '),
    )
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(vertical = 34.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(8.dp))
            CallIdentityHeader(
                peerName = name,
                status = callStatusLabel(state.phase, state.connectedAtEpochMs, nowEpochMs),
                modifier = Modifier.padding(horizontal = 28.dp),
            )
            failure?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 28.dp),
                )
            }
            CallControlPanel(Modifier.padding(bottom = 4.dp)) {
                when (state.phase) {
                    CallPhase.INCOMING_RINGING -> {
                        CallControl(symbol = "×", label = "Decline", onClick = { runtime.requestReject(); onClose() }, danger = true)
                        CallControl(symbol = "☎", label = "Answer", onClick = runtime::requestAnswer, emphasized = true)
                    }
                    CallPhase.IDLE, CallPhase.ENDED, CallPhase.FAILED ->
                        CallControl(symbol = "✓", label = "Done", onClick = onClose)
                    else -> {
                        CallControl(
                            symbol = if (state.muted) "⊘" else "●",
                            label = if (state.muted) "Unmute" else "Mute",
                            onClick = runtime::requestToggleMute,
                            active = state.muted,
                        )
                        if (speakerControl) {
                            CallControl(
                                symbol = if (speakerEnabled) "◉" else "◌",
                                label = if (speakerEnabled) "Phone" else "Speaker",
                                onClick = { runtime.toggleSpeaker() },
                                active = speakerEnabled,
                            )
                        }
                        CallControl(symbol = "×", label = "End", onClick = { runtime.requestEnd(); onClose() }, danger = true)
                    }
                }
            }
        }
    }
}

/** La etiqueta de estado de la llamada. Con llamada conectada o reconectando
 *  muestra el cronómetro transcurrido. */
internal fun callStatusLabel(
    phase: CallPhase,
    connectedAt: Long?,
    now: Long,
): String = when (phase) {
    CallPhase.IDLE -> "Preparing call…"
    CallPhase.PREPARING,
    CallPhase.SIGNALING -> "Connecting…"
    CallPhase.OUTGOING_RINGING -> "Ringing…"
    CallPhase.INCOMING_RINGING -> "Incoming call"
    CallPhase.ANSWERING,
    CallPhase.CONNECTING -> "Connecting…"
    CallPhase.CONNECTED,
    CallPhase.RECONNECTING -> connectedAt?.let {
        // The elapsed time is clamped at zero if connectedAt is later than now. Example: 125 000
        // ms becomes 125 s, shown as "2:05".
        formatDuration(((now - it).coerceAtLeast(0L)) / 1_000L)
    } ?: if (phase == CallPhase.RECONNECTING) "Reconnecting…" else "Connected"
    CallPhase.ENDING -> "Ending…"
    CallPhase.ENDED -> "Call ended"
    CallPhase.FAILED -> "Call failed"
}

/** `M:SS`: minutos sin tope y los segundos siempre con dos dígitos. */
private fun formatDuration(totalSeconds: Long): String {
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    // Example: 3725 s becomes "62:05", because minutes are never rolled into hours.
    return "%d:%02d".format(minutes, seconds)
}
