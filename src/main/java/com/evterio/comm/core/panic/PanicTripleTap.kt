/*
 * Turns three quick taps on a composable into one call to onActivate, with a cooldown between
 * activations. Each gesture is followed on the Final pass from its first down until that pointer
 * lifts, and it counts as a tap only if it never moved beyond the touch slop. Tap timestamps and
 * the last activation time live in the pointerInput block, so they carry over from one gesture to
 * the next. registerPanicTap updates the tap list and makes the decision, and the caller then
 * records the activation and clears the list.
 */
package com.evterio.comm.core.panic

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.hypot

internal const val PANIC_TRIPLE_TAP_WINDOW_MS = 650L
internal const val PANIC_ACTIVATION_DEBOUNCE_MS = 1_800L

fun Modifier.panicTripleTap(onActivate: () -> Unit): Modifier {
    return pointerInput(onActivate) {
        val tapTimes = mutableListOf<Long>()
        // Starting at minus the debounce lets the first triple tap pass the cooldown check, for
        // example 0 - (-1800) = 1800.
        var lastActivationMs = -PANIC_ACTIVATION_DEBOUNCE_MS

        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
            var up = false
            var maxDistance = 0f
            val downPosition = down.position
            while (!up) {
                val event = awaitPointerEvent(pass = PointerEventPass.Final)
                // If the tracked pointer leaves the event, the loop ends with up still false and
                // no tap is counted.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                maxDistance = maxOf(
                    maxDistance,
                    hypot(
                        (change.position.x - downPosition.x).toDouble(),
                        (change.position.y - downPosition.y).toDouble(),
                    ).toFloat(),
                )
                if (!change.pressed) {
                    up = true
                }
            }

            if (up && maxDistance <= viewConfiguration.touchSlop) {
                val nowMs = SystemClock.uptimeMillis()
                if (registerPanicTap(nowMs, tapTimes, lastActivationMs)) {
                    lastActivationMs = nowMs
                    tapTimes.clear()
                    onActivate()
                }
            }
        }
    }
}

internal fun registerPanicTap(
    nowMs: Long,
    tapTimes: MutableList<Long>,
    lastActivationMs: Long,
): Boolean {
    // Taps at 0, 400 and 900 leave only 400 and 900, because 900 - 0 > 650, so nothing fires; taps
    // at 0, 300 and 600 fire.
    tapTimes.removeAll { nowMs - it > PANIC_TRIPLE_TAP_WINDOW_MS }
    tapTimes.add(nowMs)
    return tapTimes.size >= 3 && nowMs - lastActivationMs >= PANIC_ACTIVATION_DEBOUNCE_MS
}
