/*
 * Lets a chip be dragged inside a bounded area by adding each drag offset to caller-owned X and Y
 * state.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class MovableChipDragHandler(
    private val maxLeftPx: Float,
    private val maxUpPx: Float,
    private val dragX: MutableState<Float>,
    private val dragY: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDrag = { change, offset ->
                change.consume()
                dragX.value = (dragX.value + offset.x).coerceIn(-maxLeftPx, 0f)
                dragY.value = (dragY.value + offset.y).coerceIn(-maxUpPx, 0f)
            },
        )
    }
}
