/*
 * Draws a divider, then a primary-coloured label counting the group's pending join requests.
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
internal fun MemberRequestsHeader(info: GroupInfoSnapshot) {
    HorizontalDivider()
    // The count is the size of pendingRequests, so an empty list shows MEMBER REQUESTS (0) and
    // three pending requests show MEMBER REQUESTS (3).
    Text(
        text = "MEMBER REQUESTS (${info.pendingRequests.size})",
        modifier = Modifier.padding(top = 5.dp),
        color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
        style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
    )
}
