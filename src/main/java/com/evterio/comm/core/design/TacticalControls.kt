/*
 * Compose controls built on the shared TacticalColors, TacticalDimensions and TacticalShapes.
 * TacticalField and TacticalFilterChip stand alone. The two buttons both draw through the private
 * TacticalButtonFrame, which applies the minimum height, the hairline chip outline and click
 * handling gated by enabled. TacticalPrimaryButton folds enabled and loading into one active flag
 * and passes it to the frame as enabled, so its colours always match whether it accepts taps.
 */
package com.evterio.comm.core.design

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A labelled row with an icon: the label in olive over its value. A blank value shows only the
 * label, so the row can also head a section of controls placed below it.
 */
@Composable
fun TacticalField(
    icon: ImageVector,
    label: String,
    value: String,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the tap area includes the vertical padding. The minimum
    // height keeps a label-only row as tall as a control.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TacticalDimensions.ControlHeight)
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon has no content description because the label text beside it already names the
        // row.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = TacticalColors.olive)
        Column {
            Text(
                label,
                color = TacticalColors.olive,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.ExtraBold,
            )
            // isNotBlank also hides a value made only of spaces, so such a row shows just its
            // label.
            if (value.isNotBlank()) {
                Text(value, color = TacticalColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Full-width choice row; the selected one is filled and outlined in olive so a column of them
 * reads as a single choice.
 */
@Composable
fun TacticalFilterChip(
    selected: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    // The border and the Surface use the same chip shape, so the outline follows the Surface's
    // rounded edge.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TacticalDimensions.ChipHeight)
            .border(
                TacticalDimensions.Hairline,
                if (selected) TacticalColors.olive else TacticalColors.border,
                TacticalShapes.chip,
            )
            .clickable(onClick = onClick),
        shape = TacticalShapes.chip,
        color = if (selected) TacticalColors.surfaceSelected else TacticalColors.surface,
    ) {
        // One line with an ellipsis keeps every chip the same height, however long its label.
        Box(contentAlignment = Alignment.CenterStart, modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)) {
            Text(
                label,
                color = if (selected) TacticalColors.textPrimary else TacticalColors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Olive action button. While loading it shows a spinner in place of the label and ignores taps,
 * so one action cannot be sent twice.
 */
@Composable
fun TacticalPrimaryButton(
    text: String,
    loading: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // For example, enabled true and loading true gives active false: a dark container, a plain
    // border outline, the spinner, and taps ignored. Enabled false and loading false gives the
    // same colours, with the label in muted text.
    val active = enabled && !loading
    TacticalButtonFrame(
        modifier = modifier,
        enabled = active,
        container = if (active) TacticalColors.olive else TacticalColors.oliveDark,
        outline = if (active) TacticalColors.oliveBright else TacticalColors.border,
        onClick = onClick,
    ) {
        // The spinner takes the label's place, so the button keeps its frame while loading.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = TacticalColors.textPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            // Black text when active, for contrast on the olive fill.
            Text(
                text,
                color = if (active) Color.Black else TacticalColors.textMuted,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

/**
 * Outlined companion of [TacticalPrimaryButton] for the lesser action, such as discarding.
 */
@Composable
fun TacticalSecondaryButton(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // There is no loading state here: the container and outline never change, and only the text
    // colour follows enabled.
    TacticalButtonFrame(
        modifier = modifier,
        enabled = enabled,
        container = TacticalColors.surface,
        outline = TacticalColors.border,
        onClick = onClick,
    ) {
        Text(
            text,
            color = if (enabled) TacticalColors.textSecondary else TacticalColors.textMuted,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

// Shared shape, height and outline of the two buttons.
@Composable
private fun TacticalButtonFrame(
    modifier: Modifier,
    enabled: Boolean,
    container: Color,
    outline: Color,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first, so its size constraints apply before the minimum height.
    // A disabled frame stays drawn but its clickable does not respond.
    Surface(
        modifier = modifier
            .heightIn(min = TacticalDimensions.ControlHeight)
            .border(TacticalDimensions.Hairline, outline, TacticalShapes.chip)
            .clickable(enabled = enabled, onClick = onClick),
        shape = TacticalShapes.chip,
        color = container,
    ) {
        // The Box centres whichever content it gets, spinner or label, inside the padding.
        Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            content()
        }
    }
}
