package com.evterio.comm.feature.callui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The peer's initial in a round avatar, the name and the call status line, centred at the top of
 * a call screen. A blank name falls back to the "AnonIncog contact" placeholder.
 */
@Composable
fun CallIdentityHeader(
    peerName: String,
    status: String,
    modifier: Modifier = Modifier,
) {
    val name = peerName.ifBlank { "AnonIncog contact" }
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Surface(
            modifier = Modifier.size(CallUiTokens.avatarSize),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    name.first().uppercaseChar().toString(),
                    style = MaterialTheme.typography.displaySmall,
                )
            }
        }
        Text(
            name,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            status,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The rounded bar that holds a call screen's controls in one row.
 */
@Composable
fun CallControlPanel(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = CallUiTokens.controlPanelShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
            content = content,
        )
    }
}

/**
 * One round call control with its label under it. danger (hang up, decline) wins over
 * emphasized (answer), which wins over active (a toggle that is on).
 */
@Composable
fun CallControl(
    symbol: String,
    label: String,
    onClick: () -> Unit,
    active: Boolean = false,
    emphasized: Boolean = false,
    danger: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    val (container, content) = when {
        danger -> colors.error to colors.onError
        emphasized -> colors.primary to colors.onPrimary
        active -> colors.secondaryContainer to colors.onSecondaryContainer
        else -> colors.surface to colors.onSurface
    }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Surface(
            modifier = Modifier.size(CallUiTokens.controlSize).clickable(onClickLabel = label, onClick = onClick),
            shape = CircleShape,
            color = container,
            contentColor = content,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(symbol, style = MaterialTheme.typography.titleLarge)
            }
        }
        Text(label, style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant)
    }
}
