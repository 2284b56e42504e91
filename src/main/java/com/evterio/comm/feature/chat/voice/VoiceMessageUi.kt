/*
 * Provides the chat composer's hold-to-record voice control and the in-chat voice message bubble,
 * both drawn from state flows exposed by VoiceMessageViewModel. The composer reads the recording
 * flow and switches among the idle mic, the recording popup, the locked controls, the preview
 * popup and the sending indicator. A pointer-input gesture on the composer drives the start,
 * cancel, lock and send calls on the view model. The bubble reads the shared playback flow and
 * reacts to it only when the attachment id matches, so one playback state serves every bubble on
 * screen. VoiceLevelMeter and trimSpeed are small helpers used by both.
 */
package com.evterio.comm.feature.chat.voice

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.domain.model.DestructTimer
import kotlinx.coroutines.delay

/**
 * Composes the recording control. Both the gesture handling and the choice of popup depend on
 * vm.recording. Permission state is kept locally and is refreshed only by the permission
 * launcher's result.
 */
@Composable
fun VoiceMessageComposerControl(
    vm: VoiceMessageViewModel,
    timer: DestructTimer,
    replyToId: String?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val recording by vm.recording.collectAsState()
    val callActive by vm.callBlocksRecording.collectAsState()
    val density = LocalDensity.current
    // Seeded once from the current grant. Later changes arrive only through the launcher callback,
    // because remember does not check the permission again.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Local banner text shown above the button. It is set after a denial, after a press too short
    // to record, and after a lock, and it is cleared only when microphone permission is granted.
    var permissionNotice by remember { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted
        permissionNotice = if (granted) null else "Microphone permission is required to record a voice message."
    }

    // Keyed on the lifecycle owner, so the observer is registered again if the owner changes. On
    // ON_STOP any unsent recording is discarded and playback is stopped. On dispose the observer
    // is removed and unsent audio is discarded again, so leaving the composition never leaves a
    // recording running.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                vm.cancelUnsent()
                vm.stopPlayback()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            vm.cancelUnsent()
        }
    }
    // Restarts whenever recording changes. A Notice is consumed after 2.2 s. If the state moves on
    // first, the coroutine is cancelled, so consumeRecordingNotice is never called for a stale
    // notice.
    LaunchedEffect(recording) {
        if (recording is VoiceRecordingState.Notice) {
            delay(2200L)
            vm.consumeRecordingNotice()
        }
    }

    // Drag thresholds in pixels: moving more than 96 dp left of the touch-down point cancels, and
    // moving more than 72 dp up locks. For example, at density 2.0 cancelPx is 192 px, so a finger
    // at x = 100 after going down at x = 300 (dx = -200) cancels.
    val cancelPx = with(density) { 96.dp.toPx() }
    val lockPx = with(density) { 72.dp.toPx() }

    // Width is held between 44 and 48 dp so the composer row keeps its size. The recording,
    // preview and sending views are popups, so they draw outside this box.
    Column(modifier = modifier.requiredWidthIn(min = 44.dp, max = 48.dp), horizontalAlignment = Alignment.End) {
        permissionNotice?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
        Box(
            // Hold to record; sliding left cancels, sliding up locks, releasing sends.
            modifier = Modifier.pointerInput(hasPermission, callActive, timer, replyToId) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the press through even when a child such as
                    // the IconButton has already consumed it.
                    val first = awaitFirstDown(requireUnconsumed = false)
                    val pointerId = first.id
                    var cancelled = false
                    var locked = false
                    focusManager.clearFocus(force = true)
                    keyboard?.hide()
                    // Without permission the press only triggers the permission request. Recording
                    // is never started here, and the user must press again after granting.
                    if (!hasPermission) {
                        first.consume()
                        permissionNotice = "Microphone permission is required."
                        launcher.launch(Manifest.permission.RECORD_AUDIO)
                        return@awaitEachGesture
                    }
                    // During a call startRecording refuses and sets its own notice.
                    vm.startRecording()
                    first.consume()
                    // Recording starts at touch-down, and the code then waits for the long-press
                    // timeout. A null result means the finger lifted or the gesture was cancelled
                    // first, so the short recording is discarded and a usage hint is shown.
                    val pause = awaitLongPressOrCancellation(pointerId)
                    if (pause == null) {
                        vm.cancelUnsent()
                        permissionNotice = "Hold Pause while recording. Pressing again resumes. Release send, slide cancel, or lock."
                        return@awaitEachGesture
                    }
                    pause.consume()

                    // Local helper that computes cancel and lock from the displacement relative to
                    // the first down position. It runs once on the long-press change, so a drag
                    // already past a threshold at that moment still counts. The loop below repeats
                    // the same arithmetic inline.
                    fun voiceEvent(change: PointerInputChange) {
                        val dx = change.position.x - first.position.x
                        val dy = change.position.y - first.position.y
                        cancelled = dx < -cancelPx
                        locked = dy < -lockPx
                    }

                    voiceEvent(pause)
                    // Tracks the original pointer on the Initial pass, so this handler sees each
                    // move before any child does. If the original id is missing it falls back to
                    // any pointer, and it ends when there is no change or the pointer lifts. The
                    // flags reflect only the last position, so dragging back under a threshold
                    // undoes a cancel or lock.
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val change = event.changes.find { it.id == pointerId } ?: event.changes.firstOrNull() ?: break
                        if (!change.pressed) break
                        val dx = change.position.x - first.position.x
                        val dy = change.position.y - first.position.y
                        cancelled = dx < -cancelPx
                        locked = dy < -lockPx
                        change.consume()
                    }
                    when {
                        cancelled -> vm.cancelUnsent()
                        locked -> { vm.lockRecording(); permissionNotice = "Recording locked. Tap Stop, Send, or Delete." }
                        else -> vm.releaseToSend(timer, replyToId)
                    }
                }
            },
            contentAlignment = Alignment.CenterEnd,
        ) {
            // One branch per recording state. Idle and Notice share the mic button, and a Notice's
            // text floats above it in a non-focusable popup.
            when (val state = recording) {
                VoiceRecordingState.Idle, is VoiceRecordingState.Notice -> Column(horizontalAlignment = Alignment.End) {
                    if (state is VoiceRecordingState.Notice) {
                        Popup(alignment = Alignment.BottomEnd, properties = PopupProperties(focusable = false)) {
                            Surface(shape = RoundedCornerShape(10.dp), tonalElevation = 3.dp) {
                                Text(state.message, modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                    // onClick is empty because presses are handled by the enclosing pointerInput.
                    // The IconButton supplies the size, the ripple and the accessibility label.
                    IconButton(onClick = { }, modifier = Modifier.size(48.dp).semantics { contentDescription = "Record voice message" }) { Icon(AppIcons.Mic, null) }
                }
                is VoiceRecordingState.Recording -> VoiceRecordingPopup(state, vm::pauseOrResume, vm::deleteRecording) { vm.sendLocked(timer, replyToId) }
                is VoiceRecordingState.Ready -> Popup(alignment = Alignment.BottomEnd, properties = PopupProperties(focusable = false, dismissOnBackPress = false, dismissOnClickOutside = false)) {
                    Surface(shape = RoundedCornerShape(14.dp), tonalElevation = 5.dp, shadowElevation = 6.dp) {
                        // The preview speed is remembered inside the Ready popup, so it starts at
                        // 1.0 each time the popup enters composition. Toggling enhancement or
                        // deleting also resets it.
                        var speed by remember { mutableStateOf(1.0f) }
                        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(text = "${formatVoiceDuration(state.durationMs)} / ${formatVoiceDuration(voiceMaxDurationMs)}", style = MaterialTheme.typography.labelSmall)
                            Text(if (state.enhanced) "Voice processed" else "Raw audio", style = MaterialTheme.typography.labelSmall)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                IconButton(onClick = { vm.toggleEnhancement(); speed = 1.0f }) { Icon(if (state.enhanced) AppIcons.VoiceEnhanced else AppIcons.VoiceRaw, null) }
                                IconButton(onClick = { vm.deleteRecording(); speed = 1.0f }) { Icon(AppIcons.Delete, null) }
                                IconButton(onClick = { vm.previewPlayback(speed) }) { Icon(if (state.isPreviewPlaying) AppIcons.Pause else AppIcons.Play, null) }
                                // Cycles 1.0 → 1.5 → 2.0 → 1.0, and any other value falls back to
                                // 1.0. Exact float comparison works because speed only ever holds
                                // these literals.
                                TextButton(
                                    onClick = {
                                        speed = when (speed) { 1.0f -> 1.5f; 1.5f -> 2.0f; else -> 1.0f }
                                        vm.setPreviewSpeed(speed)
                                    },
                                    modifier = Modifier.semantics { contentDescription = "Preview speed" },
                                ) { Text("${trimSpeed(speed)}x") }
                                IconButton(onClick = { vm.sendReady(timer, replyToId) }) { Icon(AppIcons.Send, null) }
                            }
                        }
                    }
                }
                is VoiceRecordingState.Sending -> Popup(alignment = Alignment.BottomEnd, properties = PopupProperties(focusable = false)) {
                    Surface(shape = RoundedCornerShape(14.dp), tonalElevation = 5.dp, shadowElevation = 6.dp) {
                        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) { Text(if (state.queued) "Queued" else "Sending…", style = MaterialTheme.typography.labelSmall); Spacer(Modifier.width(6.dp)); CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) }
                    }
                }
            }
        }
    }
}

/**
 * Popup for an active recording. When locked it shows compact controls for delete, pause or
 * resume, and send. Otherwise it shows the drag hints, because the finger is still down.
 */
@Composable
private fun VoiceRecordingPopup(
    current: VoiceRecordingState.Recording,
    pauseOrResume: () -> Unit,
    delete: () -> Unit,
    send: () -> Unit,
) {
    Popup(alignment = Alignment.BottomEnd, properties = PopupProperties(focusable = false, dismissOnBackPress = false, dismissOnClickOutside = false)) {
        Surface(shape = RoundedCornerShape(14.dp), tonalElevation = 5.dp, shadowElevation = 6.dp) {
            if (current.locked) {
                Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "${formatVoiceDuration(current.durationMs)} / ${formatVoiceDuration(voiceMaxDurationMs)}", style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.widthIn(min = 2.dp, max = 3.dp))
                    // The meter is capped at 40 dp here so the locked row stays narrow beside its
                    // three buttons.
                    VoiceLevelMeter(current.levels, Modifier.widthIn(min = 36.dp, max = 40.dp).requiredWidthIn(max = 40.dp).height(20.dp))
                    Spacer(Modifier.widthIn(min = 2.dp, max = 3.dp))
                    IconButton(onClick = delete) { Icon(AppIcons.Delete, null) }
                    IconButton(onClick = pauseOrResume, modifier = Modifier.semantics { contentDescription = if (current.paused) "Resume recording" else "Pause recording" }) { Icon(if (current.paused) AppIcons.Play else AppIcons.Pause, null) }
                    IconButton(onClick = send) { Icon(AppIcons.Send, null) }
                }
            } else {
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(AppIcons.Mic, null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(6.dp))
                        Text(text = "${formatVoiceDuration(current.durationMs)} / ${formatVoiceDuration(voiceMaxDurationMs)}", style = MaterialTheme.typography.labelSmall)
                    }
                    VoiceLevelMeter(current.levels, Modifier.requiredWidthIn(max = 72.dp).height(28.dp).width(72.dp))
                    Text(text = if (current.hint == null) "← Cancel" else "Release to send", style = MaterialTheme.typography.labelSmall)
                    Text(text = "↑ Lock", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Voice message bubble. It takes a fallback duration from the message body and uses the shared
 * playback state only when that state refers to this attachment.
 */
@Composable
fun VoiceMessageBubble(
    attachment: MessageAttachmentEntity,
    messageBody: String,
    vm: VoiceMessageViewModel,
    modifier: Modifier = Modifier,
) {
    val playback by vm.playback.collectAsState()
    // Fallback duration parsed from the body text, or 0 when it cannot be parsed. It is recomputed
    // only when the body changes.
    val hint = remember(messageBody) { parseVoiceDurationLabel(messageBody) ?: 0L }
    // Playback state is shared by all bubbles. Each Loading, Ready or Error variant is kept only
    // if its attachmentId equals this attachment's id; otherwise active is null and the bubble
    // shows as idle.
    val active = (playback as? VoicePlaybackState.Loading)?.takeIf { it.attachmentId == attachment.id }
      ?: (playback as? VoicePlaybackState.Ready)?.takeIf { it.attachmentId == attachment.id }
      ?: (playback as? VoicePlaybackState.Error)?.takeIf { it.attachmentId == attachment.id }
    val ready = active as? VoicePlaybackState.Ready
    // Uses the player's duration when it is positive, and the parsed hint otherwise. For example,
    // a Ready state with durationMs 0 and a body hint of 12000 gives a total of 12000 ms.
    val total = ready?.durationMs?.takeIf { it > 0 } ?: hint
    val position = ready?.positionMs ?: 0L
    Surface(modifier = modifier.widthIn(min = 210.dp, max = 286.dp), shape = RoundedCornerShape(8.dp)) {
        Column(modifier = Modifier.padding(horizontal = 5.dp, vertical = 3.dp), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                // Disabled once the attachment has been consumed or while it is loading, so
                // repeated taps cannot start a second load.
                IconButton(onClick = { vm.togglePlayback(attachment.id, hint) }, modifier = Modifier.size(36.dp).semantics { contentDescription = if (ready?.playing == true) "Pause voice message" else "Play voice message" }, enabled = attachment.consumedAt == null && active !is VoicePlaybackState.Loading) {
                    if (active is VoicePlaybackState.Loading) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(if (ready?.playing == true) AppIcons.Pause else AppIcons.Play, null)
                    }
                }
                // The range's upper bound is at least 1, so valueRange is never 0..0 when total is
                // 0; the slider is also disabled in that case. Seek values are truncated to whole
                // milliseconds.
                Slider(value = position.toFloat().coerceAtLeast(0f), onValueChange = { vm.seekTo(attachment.id, it.toLong()) }, modifier = Modifier.weight(1f), enabled = ready != null && total > 0, valueRange = 0f..total.coerceAtLeast(1).toFloat())
                // Before playback is ready only the total is shown. Once Ready, it shows position
                // / total.
                Text(if (ready != null) "${formatVoiceDuration(position)} / ${formatVoiceDuration(total)}" else formatVoiceDuration(total), style = MaterialTheme.typography.labelSmall)
                TextButton(onClick = { vm.cyclePlaybackSpeed(attachment.id) }, modifier = Modifier.semantics { contentDescription = "Playback speed" }, enabled = ready != null) { Text("${trimSpeed(ready?.speed ?: 1.0f)}x", style = MaterialTheme.typography.labelSmall) }
            }
            when {
                // The first matching branch wins. A consumed view-once message hides any playback
                // error or transfer status, and a playback error hides the upload or download
                // status. Status strings are compared exactly, and an unlisted status shows no
                // line.
                attachment.viewOnce && attachment.consumedAt != null -> Text("Voice message unavailable", style = MaterialTheme.typography.labelSmall)
                active is VoicePlaybackState.Error -> Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Text("Voice message unavailable", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall); Spacer(Modifier.width(4.dp)); TextButton(onClick = { vm.retryPlayback(attachment.id, hint) }) { Text("Retry") } }
                attachment.status == "Queued" -> Text("Queued", style = MaterialTheme.typography.labelSmall)
                // At 90 % or more, an upload is labelled Sending… instead of showing a percentage.
                attachment.status == "Uploading" && attachment.progress >= 90 -> Text("Sending…", style = MaterialTheme.typography.labelSmall)
                attachment.status == "Uploading" -> Text("Uploading… ${attachment.progress}%", style = MaterialTheme.typography.labelSmall)
                attachment.status == "Failed" -> Text("Failed · Retry", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                attachment.status == "Downloading" -> Text("Downloading… ${attachment.progress}%", style = MaterialTheme.typography.labelSmall)
                attachment.status == "Decrypting" -> Text("Preparing…", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Draws up to the last 18 amplitude samples as vertical bars centred on the canvas's midline.
 */
@Composable
private fun VoiceLevelMeter(amplitudes: List<Float>, modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    Canvas(modifier = modifier) {
        // With no samples a single zero bar is drawn, so the slot width is never divided by zero
        // and the meter is never blank.
        val bars = amplitudes.takeLast(18).ifEmpty { listOf(0f) }
        val width = size.width / bars.size.coerceAtLeast(1)
        bars.forEachIndexed { index, value ->
            val h = (size.height * (0.12f + value.coerceIn(0f, 1f) * 0.88f)).coerceAtMost(size.height)
            // Bars sit in equal slots and x is the centre of a slot. With 18 bars across 72 px
            // each slot is 4 px wide, so bar 0 is at x = 2.
            val x = index * width + width / 2f
            drawLine(
                color = primary,
                start = Offset(x, (size.height - h) / 2f),
                end = Offset(x, (size.height + h) / 2f),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Formats speed labels without trailing zeros for the three preset speeds. Any other value uses
 * Float.toString.
 */
private fun trimSpeed(value: Float) = when (value) { 1.0f -> "1"; 1.5f -> "1.5"; 2.0f -> "2"; else -> value.toString() }
