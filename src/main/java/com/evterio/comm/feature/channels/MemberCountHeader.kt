/*
 * Draws a divider, then a primary-coloured label with the group's member count; a memberCount of
 * 12 shows MEMBERS (12).
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evterio.comm.data.remote.GroupInfoSnapshot

@Composable
internal fun MemberCountHeader(info: GroupInfoSnapshot) {
    HorizontalDivider()
    // The number comes from memberCount, not from the size of any list.
    Text(
        text = "MEMBERS (${info.memberCount})",
        modifier = Modifier.padding(top = 5.dp),
        color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
        style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
    )
}
