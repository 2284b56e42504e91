/*
 * Renders the given invite label string as plain text within a row.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.GroupDetailsInviteLabel(label: String) {
    Text(text = label)
}
