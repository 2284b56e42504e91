/*
 * A pointer handler that tells a tap from a long hold within each gesture. After the first press
 * it starts a timer. If the timer ends before every pointer lifts, the hold callback runs and the
 * rest of the gesture's events are consumed. Otherwise the tap callback runs on release.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class HiddenHoldHandler(
    private val onTap: () -> Unit,
    private val holdMillis: Long,
    private val onHold: () -> Unit,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        coroutineScope {
            awaitEachGesture {
                var held = false
                // With requireUnconsumed false, a press that another handler already consumed
                // still starts a gesture here.
                awaitFirstDown(requireUnconsumed = false)
                // Fires the hold action once the pointer stays down long enough.
                val job = launch {
                    delay(holdMillis)
                    held = true
                    onHold()
                }
                while (true) {
                    val event = awaitPointerEvent()
                    val allUp = event.changes.none { it.pressed }
                    // Once the hold has fired, each change is consumed, so the release is not seen
                    // as unconsumed by other handlers.
                    if (held) event.changes.forEach(PointerInputChange::consume)
                    if (allUp) break
                }
                // Cancelling stops a timer that is still pending on an early release, so onHold
                // cannot fire after onTap.
                job.cancel()
                // With holdMillis 500, a release at 300 ms gives only onTap. A release at 600 ms
                // follows an onHold that already ran, so no tap follows.
                if (!held) onTap()
            }
        }
    }
}
