/*
 * Draws a 3x3 dot grid on a Canvas and records the nodes that one drag passes over, numbered row *
 * 3 + column from 0 to 8. A single remembered list holds the selection. The drag handler appends
 * to it, and the drawing pass reads it to enlarge and color the selected dots. When the drag ends,
 * the ordered indices are joined with dashes and handed to onPatternComplete.
 */
package com.evterio.comm.feature.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.evterio.comm.core.design.Neon
import kotlin.math.hypot

@Composable
fun TraceFreePatternGrid(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onPatternComplete: (String) -> Unit
) {
    // Keeps the order in which nodes were hit, holds no duplicates, and is emptied whenever a drag
    // ends or is cancelled.
    var selected by remember { mutableStateOf<List<Int>>(emptyList()) }
    // Maps a touch position to the node of the 3x3 grid it hits, if it lies close enough to the node's center.
    fun nodeAt(scope: PointerInputScope, position: androidx.compose.ui.geometry.Offset): Int? {
        val cellWidth = scope.size.width / 3f
        val cellHeight = scope.size.height / 3f
        val column = (position.x / cellWidth).toInt().coerceIn(0, 2)
        val row = (position.y / cellHeight).toInt().coerceIn(0, 2)
        val center = androidx.compose.ui.geometry.Offset((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight)
        // Only the central part of each cell counts as a hit. With a 228 px square, each cell is
        // 76 px and the hit radius is 76 * 0.33 ≈ 25 px. A touch at (40, 40) is about 2.8 px from
        // center (38, 38), so it returns node 0. A touch at (70, 10) is about 42 px away, so it
        // returns null and the gap between dots is skipped.
        return if (hypot(position.x - center.x, position.y - center.y) <= minOf(cellWidth, cellHeight) * 0.33f) row * 3 + column else null
    }
    fun add(scope: PointerInputScope, position: androidx.compose.ui.geometry.Offset) {
        val node = nodeAt(scope, position) ?: return
        // Passing over a node that is already selected does nothing, so a pattern never repeats a
        // node.
        if (node !in selected) selected = selected + node
    }

    // The handler is rebuilt when the callback or enabled changes. While disabled it installs no
    // detector, so touches are ignored.
    val dragInput: PointerInputEventHandler = remember(onPatternComplete, enabled) {
        PointerInputEventHandler {
            if (enabled) {
                // On drag end the list is copied before it is cleared, and only a non-empty result
                // is reported, for example "0-4-8". A cancelled drag clears the list without
                // reporting.
                detectDragGestures(
                    onDragStart = { position -> add(this, position) },
                    onDragEnd = {
                        val completed = selected
                        selected = emptyList()
                        if (completed.isNotEmpty()) onPatternComplete(completed.joinToString("-"))
                    },
                    onDragCancel = { selected = emptyList() },
                    onDrag = { change, _ ->
                        add(this, change.position)
                        change.consume()
                    }
                )
            }
        }
    }
    Canvas(
        modifier = modifier
            .size(228.dp)
            .pointerInput(enabled, dragInput)
    ) {
        val cellWidth = size.width / 3f
        val cellHeight = size.height / 3f
        // Index 5 maps to column 2 and row 1, so its center is at (2.5 * cellWidth, 1.5 *
        // cellHeight).
        repeat(9) { index ->
            val center = androidx.compose.ui.geometry.Offset(
                (index % 3 + 0.5f) * cellWidth,
                (index / 3 + 0.5f) * cellHeight
            )
            val active = index in selected
            val base = if (active) Neon else Color.Gray.copy(alpha = 0.65f)
            // Selected dots are drawn larger, for example about 10.6 px instead of 8 px in a 76 px
            // cell.
            val radius = minOf(cellWidth, cellHeight) * if (active) 0.14f else 0.105f
            drawCircle(base, radius, center)
        }
    }
}
