/*
 * Draws a 20dp tab icon whose label serves as its accessibility description, tinted by whether the
 * tab is active.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

private class CompactTabIcon(
    private val icon: ImageVector,
    private val label: String,
    private val active: Boolean,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = if (active) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}
