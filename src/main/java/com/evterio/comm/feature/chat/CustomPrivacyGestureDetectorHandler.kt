package com.evterio.comm.feature.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput

import com.evterio.comm.core.security.PrivacyGesturePoint
import com.evterio.comm.core.security.PrivacyGestureSample

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The same strokes list accumulates across strokes and is never cleared in this handler.
 */
private class CustomPrivacyGestureDetectorHandler(
    private val matches: (PrivacyGestureSample) -> Boolean,
    private val matched: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        coroutineScope {
            val strokes = mutableListOf<List<PrivacyGesturePoint>>()
            var lastDelivery: Job? = null
            awaitPointerEventScope {
                while (true) {
                    // requireUnconsumed = false on the Final pass still sees a down that a child
                    // already consumed, so gestures drawn over other content are recorded.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
                    // A new stroke cancels the pending delivery of the previous strokes.
                    lastDelivery?.cancel()
                    val pointerId = down.id
                    val stroke = mutableListOf(PrivacyGesturePoint(down.position.x, down.position.y))
                    var active = true
                    while (active) {
                        val event = awaitPointerEvent(PointerEventPass.Final)
                        // Only the pointer that started the stroke is followed; if it is missing
                        // from an event, the stroke ends.
                        val change = event.changes.firstOrNull { it.id == pointerId }
                        if (change != null) {
                            stroke += PrivacyGesturePoint(change.position.x, change.position.y)
                            active = change.pressed
                        } else {
                            active = false
                        }
                    }
                    // Strokes with fewer than three points are ignored.
                    if (stroke.size >= 3) {
                        strokes += stroke
                    }
                    // This is launched even after a too-short stroke, and it runs in the
                    // coroutineScope so the next down can cancel it.
                    lastDelivery = launch {
                        deliverStrokes(strokes, matches, matched)
                    }
                }
            }
        }
    }
}

/**
 * Matches the strokes drawn so far once no new stroke starts for 520 ms, the same wait as the
 * decoy reveal detector. The strokes are copied into the sample and then cleared, so the next
 * gesture starts empty.
 */
private suspend fun deliverStrokes(
    strokes: MutableList<List<PrivacyGesturePoint>>,
    matches: (PrivacyGestureSample) -> Boolean,
    matched: () -> Unit,
) {
    delay(520L)
    val sample = PrivacyGestureSample(strokes.map { it.toList() })
    strokes.clear()
    if (matches(sample)) matched()
}

/** Watches the message area for the custom panic gesture; disabled, it adds nothing. */
internal fun Modifier.customPrivacyGestureDetector(
    enabled: Boolean,
    matches: (PrivacyGestureSample) -> Boolean,
    matched: () -> Unit,
): Modifier = if (!enabled) this else pointerInput(Unit, CustomPrivacyGestureDetectorHandler(matches, matched))
