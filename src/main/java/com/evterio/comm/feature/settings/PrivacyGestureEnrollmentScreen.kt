/*
 * Enrolls a privacy gesture drawn by hand. The user draws strokes on a pad and submits them to the
 * view model as samples, and the prompt text follows the count of accepted samples. Once the model
 * reports readyForAuthentication, the pad locks and a dialog asks for the app lock (pattern grid,
 * six-digit PIN keypad, or biometric). Strokes, PIN digits, the keypad epoch and the trace toggle
 * live in local Compose state. Progress, errors, saving and saved come from the model's state
 * flow, and the screen pops itself once saved turns true.
 */
package com.evterio.comm.feature.settings

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.core.design.Neon
import com.evterio.comm.core.security.BiometricAccess
import com.evterio.comm.core.security.PrivacyGesturePoint
import com.evterio.comm.core.security.PrivacyGestureSample
import com.evterio.comm.domain.model.LockCredentialType
import com.evterio.comm.feature.auth.AnonIncogPinKeypad
import com.evterio.comm.feature.auth.TraceFreePatternGrid
import com.evterio.comm.feature.auth.secureScrambledKeypad

@Composable
fun PrivacyGestureEnrollmentScreen(
    nav: NavController,
    model: PrivacyGestureEnrollmentViewModel = hiltViewModel(),
) {
    // Every emission of the model's state flow recomposes the screen, so all enable flags and the
    // dialog follow it directly.
    val state by model.state.collectAsState()
    val context = LocalContext.current
    val activity = context as? FragmentActivity
    // Each inner list is one finished stroke, in the pad's pixel coordinates. Stroke order is kept
    // when submitted.
    var strokes by remember { mutableStateOf<List<List<Offset>>>(emptyList()) }
    var showTrace by remember { mutableStateOf(true) }
    var pin by remember { mutableStateOf("") }
    // Keys the remembered keypad below, so any increment builds a fresh scrambled layout.
    var pinKeypadEpoch by remember { mutableIntStateOf(0) }
    // A new epoch reshuffles the keypad layout.
    val pinKeypad = remember(pinKeypadEpoch) { secureScrambledKeypad() }

    // Keyed on the accepted count, so each accepted sample wipes the pad and the next sample
    // starts blank. On first composition it runs against an already empty list.
    LaunchedEffect(state.acceptedSamples) { strokes = emptyList() }
    LaunchedEffect(state.saved) { if (state.saved) nav.popBackStack() }
    // Only this exact error text clears the typed PIN and reshuffles the keypad. Any other error
    // leaves the PIN as it is.
    LaunchedEffect(state.error) {
        if (state.error == "App lock verification failed.") {
            pin = ""
            pinKeypadEpoch++
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("PRIVACY GESTURE", style = MaterialTheme.typography.titleLarge)
        }
        // Any count of two or more falls into the app lock prompt.
        Text(
            when (state.acceptedSamples) {
                0 -> "Draw your gesture, then use this sample."
                1 -> "Draw the same gesture again."
                else -> "Confirm with your app lock."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Show trace while creating", modifier = Modifier.weight(1f))
            Switch(checked = showTrace, onCheckedChange = { showTrace = it })
        }
        // The pad stops taking input while the confirmation dialog is up, but already drawn
        // strokes stay visible.
        GestureEnrollmentPad(
            strokes = strokes,
            showTrace = showTrace,
            onStrokesChange = { strokes = it },
            enabled = !state.readyForAuthentication,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // CLEAR and USE SAMPLE share one rule: they work only with at least one stroke and
            // before authentication is required.
            OutlinedButton(
                onClick = { strokes = emptyList() },
                enabled = strokes.isNotEmpty() && !state.readyForAuthentication,
            ) { Text("CLEAR") }
            // Maps each Offset to a PrivacyGesturePoint and keeps the stroke grouping, so two
            // strokes stay two lists. Acceptance or rejection comes back through the state flow.
            Button(
                onClick = {
                    model.submitSample(
                        PrivacyGestureSample(
                            strokes.map { stroke -> stroke.map { PrivacyGesturePoint(it.x, it.y) } },
                        ),
                    )
                },
                enabled = strokes.isNotEmpty() && !state.readyForAuthentication,
            ) { Text("USE SAMPLE") }
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    // The dialog cannot be dismissed and has no confirm button. Entering a pattern, PIN or
    // biometric is itself the confirmation.
    if (state.readyForAuthentication && !state.saved) {
        AlertDialog(
            onDismissRequest = { },
            confirmButton = { },
            title = { Text("Authorize privacy gesture") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    if (state.credentialType == LockCredentialType.Pattern) {
                        TraceFreePatternGrid(
                            enabled = !state.saving,
                            onPatternComplete = model::confirmPattern,
                        )
                    } else {
                        AnonIncogPinKeypad(
                            filled = pin.length,
                            keypad = pinKeypad,
                            enabled = !state.saving,
                            onDigit = { digit ->
                                if (pin.length < 6 && !state.saving) {
                                    pin += digit
                                    if (pin.length == 6) model.confirmPin(pin)
                                }
                            },
                            onDelete = {
                                if (pin.isNotEmpty() && !state.saving) pin = pin.dropLast(1)
                            },
                        )
                    }
                    // Biometric is offered only with an activity available, the feature enabled in
                    // settings, and the device able to use it.
                    if (activity != null && BiometricAccess.isEnabled(context) && BiometricAccess.canUse(context)) {
                        // beginBiometric is called before the prompt, and every outcome calls
                        // endBiometric. On success, endBiometric runs before confirmBiometric.
                        TextButton(
                            enabled = !state.saving,
                            onClick = {
                                model.beginBiometric()
                                BiometricAccess.authenticate(
                                    activity = activity,
                                    title = "Confirm privacy gesture",
                                    subtitle = "",
                                    onSuccess = {
                                        model.endBiometric()
                                        model.confirmBiometric()
                                    },
                                    onFailure = { model.endBiometric() },
                                    onUsePin = { model.endBiometric() },
                                )
                            },
                        ) { Text("USE BIOMETRIC") }
                    }
                    // The spinner shows only while the model is saving, and all inputs above are
                    // disabled for that time.
                    if (state.saving) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
            },
        )
    }
}

/**
 * Collects strokes in a fixed 330 dp pad and returns the extended list through onStrokesChange.
 * The caller owns the stroke list.
 */
@Composable
private fun GestureEnrollmentPad(
    strokes: List<List<Offset>>,
    showTrace: Boolean,
    onStrokesChange: (List<List<Offset>>) -> Unit,
    enabled: Boolean,
) {
    // Holds the stroke being drawn. It is committed only when the drag ends.
    var current by remember { mutableStateOf<List<Offset>>(emptyList()) }
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(330.dp)
            .pointerInput(enabled, strokes) {
                // The keys restart gesture detection whenever enabled or strokes change, so
                // onDragEnd always appends to the current list. When disabled, no detector is
                // installed.
                if (!enabled) return@pointerInput
                // Example: a drag start plus two moves gives three points and is kept. Start plus
                // one move gives two points and is discarded. Each move is consumed so the
                // enclosing vertical scroll does not also react.
                detectDragGestures(
                    onDragStart = { current = listOf(it) },
                    onDragEnd = {
                        // Strokes with fewer than three points are dropped.
                        if (current.size >= 3) onStrokesChange(strokes + listOf(current))
                        current = emptyList()
                    },
                    onDragCancel = { current = emptyList() },
                    onDrag = { change, _ ->
                        current = current + change.position
                        change.consume()
                    },
                )
            },
    ) {
        // Draws a faint backdrop so the pad area is visible even with the trace hidden.
        drawRect(Color.Gray.copy(alpha = 0.12f))
        // With the trace off, strokes are still recorded and submitted, only not drawn.
        if (showTrace) {
            (strokes + listOf(current).filter { it.isNotEmpty() }).forEach { stroke ->
                if (stroke.size >= 2) {
                    // A path needs at least two points, so single-point strokes are skipped above.
                    val path = Path().apply {
                        moveTo(stroke.first().x, stroke.first().y)
                        stroke.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    // Draws the strokes in a 6 px line using the Neon colour.
                    drawPath(path, Neon, style = Stroke(width = 6f))
                }
            }
        }
    }
}
