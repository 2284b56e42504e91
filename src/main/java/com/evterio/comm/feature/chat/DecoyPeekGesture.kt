/*
 * Turns a long press on a bubble that stays in place into a reveal that lasts while the finger
 * stays down. It first waits up to DECOY_PEEK_HOLD_MS on the Initial pass and drops the gesture on
 * movement past slop, consumption or loss of the pointer. It then calls onRevealStart, follows the
 * same pointer until it lifts, strays or is consumed, and calls onRevealEnd from a finally block.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.hypot

internal const val DECOY_PEEK_HOLD_MS = 375L

/**
 * Keying pointerInput on eventId and touchSlopPx restarts the gesture handler whenever either
 * changes.
 */
internal fun Modifier.decoyBubblePeek(
    eventId: String,
    touchSlopPx: Float,
    onRevealStart: (String) -> Unit,
    onRevealEnd: (String) -> Unit,
): Modifier = pointerInput(eventId, touchSlopPx) {
    awaitEachGesture {
        // The Initial pass with requireUnconsumed false lets the peek see the press before
        // children do, even if the down was already consumed.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val origin = down.position
        var cancelled = false
        var released = false
        var lastPosition = origin

        // The hold is complete only when the pointer stays down until the timeout expires.
        val completedHold = withTimeoutOrNull(DECOY_PEEK_HOLD_MS) {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == down.id }
                if (change == null) {
                    cancelled = true
                    break
                }
                lastPosition = change.position
                // This is the straight-line distance from the down point: with a slop of 8 px, a
                // drift of (6, 6) gives about 8.49 and cancels.
                val travelled = hypot(
                    x = change.position.x - origin.x,
                    y = change.position.y - origin.y,
                )
                if (travelled > touchSlopPx || change.isConsumed) {
                    cancelled = true
                    break
                }
                if (!change.pressed) {
                    released = true
                    break
                }
            }
            true
        } == null

        val movedPx = hypot(
            x = lastPosition.x - origin.x,
            y = lastPosition.y - origin.y,
        )
        // decoyPeekShouldReveal gets the full hold time here, so it only rechecks that the last
        // seen position lies within slop.
        if (
            !completedHold ||
            cancelled ||
            released ||
            !decoyPeekShouldReveal(DECOY_PEEK_HOLD_MS, movedPx, touchSlopPx)
        ) return@awaitEachGesture

        onRevealStart(eventId)
        try {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == down.id }
                    ?: break
                val travelled = hypot(
                    x = change.position.x - origin.x,
                    y = change.position.y - origin.y,
                )
                if (travelled > touchSlopPx || change.isConsumed) break
                if (!change.pressed) {
                    // Consume the release event.
                    change.consume()
                    break
                }
            }
        } finally {
            // This runs even when the gesture coroutine is cancelled, so a started reveal still
            // gets its end callback.
            onRevealEnd(eventId)
        }
    }
}

internal fun decoyPeekShouldReveal(
    heldMs: Long,
    movedPx: Float,
    touchSlopPx: Float,
): Boolean = heldMs >= DECOY_PEEK_HOLD_MS && movedPx <= touchSlopPx
