/*
 * Turns raw touch input into a single callback when the user performs the configured reveal
 * gesture: a two-finger vertical swipe, a triple tap, or a custom multi-stroke shape. The public
 * modifier chains three private detectors, and only the one matching the configured gesture
 * installs a pointerInput handler. The other two return the receiver unchanged. Each detector
 * keeps its own state in local variables inside its pointer coroutine and calls onMatched directly
 * from that coroutine when its rule is met.
 */
package com.evterio.comm.feature.chat

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.evterio.comm.core.security.PrivacyGesturePoint
import com.evterio.comm.core.security.PrivacyGestureSample
import com.evterio.comm.domain.model.PanicGesture
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

internal fun Modifier.decoyRevealGestureDetector(
    enabled: Boolean,
    configured: PanicGesture,
    customMatches: (PrivacyGestureSample) -> Boolean,
    onMatched: () -> Unit,
): Modifier {
    // When disabled, no pointer handler is attached at all, so the gesture costs nothing and
    // cannot fire.
    if (!enabled) return this
    return this
        .twoFingerRevealDetector(
            enabled = configured == PanicGesture.TwoFingerSwipeUp || configured == PanicGesture.TwoFingerSwipeDown,
            configured = configured,
            onMatched = onMatched,
        )
        .tripleTapRevealDetector(
            enabled = configured == PanicGesture.TripleTap,
            onMatched = onMatched,
        )
        .customRevealDetector(
            enabled = configured == PanicGesture.Custom,
            matches = customMatches,
            onMatched = onMatched,
        )
}

private fun Modifier.twoFingerRevealDetector(
    enabled: Boolean,
    configured: PanicGesture,
    onMatched: () -> Unit,
): Modifier {
    if (!enabled) return this
    // Keyed on configured, so switching between swipe up and swipe down restarts the loop with
    // fresh state.
    return pointerInput(configured) {
        val swipeThreshold = 72.dp.toPx()
        awaitPointerEventScope {
            var active = false
            var startAverageY = 0f
            var latestAverageY = 0f

            while (true) {
                // The Initial pass sees events before child composables, and no change is
                // consumed, so children still get the same touches.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val pressed = event.changes.filter { it.pressed }
                when {
                    !active && pressed.size >= 2 -> {
                        active = true
                        // Only the first two pressed pointers are averaged; for example, fingers
                        // at y 400 and 420 start the swipe at 410.
                        startAverageY = pressed.take(2).map { it.position.y }.average().toFloat()
                        latestAverageY = startAverageY
                    }
                    active && pressed.size >= 2 -> {
                        latestAverageY = pressed.take(2).map { it.position.y }.average().toFloat()
                    }
                    // Judged only when every finger is up; dropping from two fingers to one
                    // matches no branch, so the last two-finger average is kept. Example: start
                    // 410 and last 320 give a deltaY of -90, which at density 1 passes the 72 px
                    // threshold for swipe up.
                    active && pressed.isEmpty() -> {
                        val deltaY = latestAverageY - startAverageY
                        when (configured) {
                            // Screen y grows downward, so an upward swipe gives a negative delta.
                            PanicGesture.TwoFingerSwipeUp -> if (deltaY <= -swipeThreshold) onMatched()
                            PanicGesture.TwoFingerSwipeDown -> if (deltaY >= swipeThreshold) onMatched()
                            else -> Unit
                        }
                        active = false
                        startAverageY = 0f
                        latestAverageY = 0f
                    }
                }
            }
        }
    }
}

private fun Modifier.tripleTapRevealDetector(
    enabled: Boolean,
    onMatched: () -> Unit,
): Modifier {
    if (!enabled) return this
    return pointerInput(Unit) {
        val tapSlop = 18.dp.toPx()
        awaitPointerEventScope {
            var downTime = 0L
            var downX = 0f
            var downY = 0f
            var moved = false
            var tapCount = 0
            var lastUpTime = 0L
            var primaryDown = false

            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val pressed = event.changes.filter { it.pressed }
                val down = event.changes.firstOrNull { it.changedToDown() }

                // A tap starts only on a fresh down with exactly one finger pressed; primaryDown
                // stops later events from resetting the start point.
                if (down != null && pressed.size == 1 && !primaryDown) {
                    primaryDown = true
                    downX = down.position.x
                    downY = down.position.y
                    downTime = SystemClock.uptimeMillis()
                    moved = false
                }

                // Drifting past the slop on either axis disqualifies the press as a tap, even if
                // the finger comes back.
                if (primaryDown && pressed.size == 1) {
                    val change = pressed.first()
                    if (
                        abs(change.position.x - downX) > tapSlop ||
                        abs(change.position.y - downY) > tapSlop
                    ) {
                        moved = true
                    }
                }

                val up = event.changes.any { it.previousPressed && !it.pressed }
                if (primaryDown && up && pressed.isEmpty()) {
                    val now = SystemClock.uptimeMillis()
                    // A tap must be held no longer than 320 ms and must end within 620 ms of the
                    // previous tap's release to count. Example: releases at 0, 500 and 1000 ms
                    // give counts of 1, 2 and 3, which fires.
                    val isTap = !moved && now - downTime <= 320L
                    if (isTap && now - lastUpTime <= 620L) {
                        tapCount += 1
                    } else if (isTap) {
                        tapCount = 1
                    } else {
                        tapCount = 0
                    }

                    // The count is reset after a match, so a fourth quick tap begins a new
                    // sequence instead of firing again.
                    if (isTap && tapCount >= 3) {
                        lastUpTime = now
                        tapCount = 0
                        onMatched()
                    } else if (isTap) {
                        lastUpTime = now
                    }
                    primaryDown = false
                }

                // A second finger cancels the tap sequence.
                if (pressed.size >= 2) {
                    primaryDown = false
                    tapCount = 0
                }
            }
        }
    }
}

private fun Modifier.customRevealDetector(
    enabled: Boolean,
    matches: (PrivacyGestureSample) -> Boolean,
    onMatched: () -> Unit,
): Modifier {
    if (!enabled) return this
    return pointerInput(Unit) {
        // coroutineScope lets the delayed evaluation job run beside the pointer loop, and both
        // share the strokes list.
        coroutineScope {
            val strokes = mutableListOf<List<PrivacyGesturePoint>>()
            var finishJob: Job? = null

            awaitPointerEventScope {
                while (true) {
                    // The Final pass with requireUnconsumed false records strokes even when
                    // children have already consumed the touch.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
                    // Starting a new stroke cancels the pending evaluation, so several strokes
                    // drawn in quick succession form one sample.
                    finishJob?.cancel()
                    val pointerId = down.id
                    val points = mutableListOf<PrivacyGesturePoint>()
                    points += PrivacyGesturePoint(down.position.x, down.position.y)

                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Final)
                        // Only the pointer that started the stroke is followed; other fingers are
                        // ignored until it lifts.
                        val change = event.changes.firstOrNull { it.id == pointerId }
                        val stillPressed = change?.pressed ?: false
                        if (change != null) {
                            points += PrivacyGesturePoint(change.position.x, change.position.y)
                        }
                        if (!stillPressed) break
                    }

                    // Strokes with fewer than three points are dropped, but they still restart the
                    // evaluation timer below.
                    if (points.size >= 3) strokes += points
                    // Evaluate the collected strokes once no new stroke starts within the delay.
                    finishJob = launch {
                        delay(520L)
                        // Each stroke is copied before the shared list is cleared, so the sample
                        // does not change after it is built.
                        val sample = PrivacyGestureSample(strokes.map { it.toList() })
                        strokes.clear()
                        if (matches(sample)) onMatched()
                    }
                }
            }
        }
    }
}
