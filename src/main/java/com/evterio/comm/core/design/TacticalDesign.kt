package com.evterio.comm.core.design

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Screen-level switches for the tactical visual modes; both default to off.
val LocalTacticalMode = staticCompositionLocalOf { false }
val LocalTactical2Mode = staticCompositionLocalOf { false }

/**
 * Backdrop that sets Tactical apart from a flat dark surface: a solid background fill, a
 * low-contrast grid and faint contour lines, all drawn behind the content.
 */
@Composable
fun TacticalBackdrop(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier.drawWithContent {
        // Painted first so the grid and contours land on an opaque surface.
        drawRect(TacticalColors.background)
        val grid = TacticalColors.textPrimary.copy(alpha = 0.02f)
        // Floored at one pixel: a zero step would never pass the width check and the sequence
        // would not end.
        val step = 48.dp.toPx().coerceAtLeast(1f)
        // Inclusive bound: at density 3 the 144px step over a 960px width draws lines at 0 through
        // 864, seven in all.
        val x = generateSequence(0f) { it + step }.takeWhile { it <= size.width }
        val y = generateSequence(0f) { it + step }.takeWhile { it <= size.height }
        for (px in x) drawLine(grid, Offset(px, 0f), Offset(px, size.height), strokeWidth = 0.7f)
        for (py in y) drawLine(grid, Offset(0f, py), Offset(size.width, py), strokeWidth = 0.7f)

        // coordinate contours: restrained, no animation, no illustration-like map.
        val olive = TacticalColors.olive.copy(alpha = 0.025f)
        val faint = TacticalColors.textSecondary.copy(alpha = 0.02f)
        val stroke = Stroke(width = 1.dp.toPx())
        drawPath(contourPath(this, size.height * 0.22f, 38.dp.toPx()), olive, style = stroke)
        drawPath(contourPath(this, size.height * 0.56f, 52.dp.toPx()), faint, style = stroke)
        drawPath(contourPath(this, size.height * 0.82f, 34.dp.toPx()), olive, style = stroke)

        // Called last so the content draws above every backdrop layer.
        drawContent()
    }, content = content)
}

// A wavy horizontal line around [offset], spanning slightly past both edges.
private fun contourPath(scope: ContentDrawScope, offset: Float, amplitude: Float): Path =
    Path().apply {
        // Starting at -8% and ending at 108% of the width keeps both path ends off screen.
        moveTo(-scope.size.width * 0.08f, offset)
        cubicTo(
            scope.size.width * 0.16f, offset - amplitude,
            scope.size.width * 0.28f, offset + amplitude * 0.72f,
            scope.size.width * 0.48f, offset - amplitude * 0.18f,
        )
        cubicTo(
            scope.size.width * 0.64f, offset - amplitude * 0.95f,
            scope.size.width * 0.78f, offset + amplitude * 0.72f,
            scope.size.width * 1.08f, offset - amplitude * 0.22f,
        )
    }
