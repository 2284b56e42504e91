/*
 * Turns a rightward horizontal drag on a message bubble into one reply action. Drag deltas build a
 * running total that is reset when the drag ends or is cancelled. While selection mode is on,
 * drags are ignored.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal class MessageBubbleReplyDragHandler(
    private val selectionMode: Boolean,
    private val onReply: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        var accumulated = 0f
        var triggered = false
        detectHorizontalDragGestures(
            onDragEnd = {
                accumulated = 0f
                triggered = false
            },
            onDragCancel = {
                accumulated = 0f
                triggered = false
            },
            onHorizontalDrag = { _, dragAmount ->
                if (!selectionMode) {
                    // Leftward deltas subtract, but the total cannot go below zero. A drag that
                    // first moves left by 30 px therefore starts counting again from 0 once it
                    // turns right.
                    accumulated = (accumulated + dragAmount).coerceAtLeast(0f)
                    // The triggered flag limits onReply to one call per drag, even as the total
                    // keeps growing past the threshold.
                    if (!triggered && accumulated >= 56.dp.toPx()) {
                        triggered = true
                        onReply()
                    }
                }
            },
        )
    }
}
