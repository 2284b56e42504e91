/*
 * Turns three quick, stationary single-finger taps on the message area into a request to switch
 * panic hiding on or off. Events are read in the Initial pass and never consumed, so the message
 * area's children still receive them. One loop inside a single awaitPointerEventScope tracks where
 * and when a finger went down, judges each release as a tap or not, and chains taps by the time
 * between them. The third chained tap calls applyTripleTap, which picks the direction from the
 * active flag passed in when the handler was built.
 */
package com.evterio.comm.feature.chat

import android.os.SystemClock

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.unit.dp

import com.evterio.comm.domain.model.PanicGesture

import kotlin.math.abs

/**
 * The active flag and the two sets are fixed for each instance, so the detector modifier keys
 * pointerInput on them to restart with fresh values when they change.
 */
private class MessageAreaTripleTapHandler(
    private val active: Boolean,
    private val activation: Set<PanicGesture>,
    private val onChange: (Boolean) -> Unit,
    private val deactivation: Set<PanicGesture>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A finger may drift up to 18 dp on either axis, converted to pixels once per start, and
        // still count as tapping in place.
        val movementThreshold = 18.dp.toPx()
        val tapTimeoutMs = 320L
        // This is the longest gap between two tap releases that still chains them into one
        // sequence.
        val intervalMs = 620L
        awaitPointerEventScope {
            var tapCount = 0
            var lastTapAt = 0L
            var downAt = 0L
            var downX = 0f
            var downY = 0f
            var movedTooFar = false
            var trackingSinglePointer = false

            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val pressedChanges = event.changes.filter { it.pressed }
                val justPressed = event.changes.firstOrNull { it.changedToDown() }

                // Tracking starts only when exactly one finger is down and no press is already
                // being tracked.
                if (justPressed != null && pressedChanges.size == 1 && !trackingSinglePointer) {
                    trackingSinglePointer = true
                    downAt = SystemClock.uptimeMillis()
                    downX = justPressed.position.x
                    downY = justPressed.position.y
                    movedTooFar = false
                }

                if (trackingSinglePointer && pressedChanges.size == 1) {
                    val current = pressedChanges.first()
                    movedTooFar = movedTooFar ||
                        abs(current.position.x - downX) > movementThreshold ||
                        abs(current.position.y - downY) > movementThreshold
                }

                val justReleased = event.changes.any { it.previousPressed && !it.pressed }
                if (trackingSinglePointer && justReleased && pressedChanges.isEmpty()) {
                    val now = SystemClock.uptimeMillis()
                    // A tap counts only if the pointer stayed in place and lifted within the timeout.
                    val isTap = !movedTooFar && now - downAt <= tapTimeoutMs
                    if (isTap) {
                        // For releases at uptimes 1000, 1400 and 1900 ms, the gaps of 400 and 500
                        // ms are within 620 ms, so the count reaches 3; a 700 ms gap would restart
                        // it at 1.
                        tapCount = if (now - lastTapAt <= intervalMs) tapCount + 1 else 1
                        lastTapAt = now

                        if (tapCount >= 3) {
                            // The count resets before firing, so a fourth quick tap starts a new
                            // sequence at 1 instead of firing again.
                            tapCount = 0
                            applyTripleTap(active, activation, onChange, deactivation)
                        }
                    } else {
                        tapCount = 0
                    }
                    trackingSinglePointer = false
                }

                // Multi-touch resets the tap sequence.
                if (pressedChanges.size >= 2) {
                    tapCount = 0
                    // Clearing tracking also means that when the fingers later lift, that release
                    // is not judged as a tap.
                    trackingSinglePointer = false
                }
            }
        }
    }

    private fun applyTripleTap(
        active: Boolean,
        activation: Set<PanicGesture>,
        onChange: (Boolean) -> Unit,
        deactivation: Set<PanicGesture>,
    ) {
        // At most one of the two callbacks runs, and nothing runs if TripleTap is missing from the
        // set for the current state.
        if (!active && PanicGesture.TripleTap in activation) {
            onChange(true)
        } else if (active && PanicGesture.TripleTap in deactivation) {
            onChange(false)
        }
    }
}

/**
 * Triple taps on the message area turn panic hiding on or off, as the activation and deactivation
 * gesture sets allow; disabled, it adds nothing. The handler is rebuilt when any input changes.
 */
internal fun Modifier.messageAreaTripleTapDetector(
    enabled: Boolean,
    active: Boolean,
    activation: Set<PanicGesture>,
    deactivation: Set<PanicGesture>,
    onChange: (Boolean) -> Unit,
): Modifier = if (!enabled) this else pointerInput(
    active,
    activation,
    deactivation,
    block = MessageAreaTripleTapHandler(active, activation, onChange, deactivation),
)
