/*
 * Draws a community header row with a 58dp avatar beside a column of name, optional description
 * and counts. The text comes from the snapshot, but the avatar URL is read from the UI state.
 */
package com.evterio.comm.feature.communities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evterio.comm.core.design.CanonicalAvatar
import com.evterio.comm.data.remote.CommunityInfoSnapshot

@Composable
internal fun LazyItemScope.CommunityHeaderItem(info: CommunityInfoSnapshot, state: State<CommunitiesUiState>) = Row(
    modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // Reading state.value here makes the avatar follow changes to the detail avatar URL
    // independently of the info snapshot. The community name doubles as the avatar label.
    CanonicalAvatar(avatarUrl = state.value.detailAvatarUrl, label = info.name, size = 58.dp)
    // weight(1f) gives the text column the width left after the avatar and the 10dp gap.
    Column(Modifier.weight(1f)) {
        Text(info.name, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Blank or whitespace-only descriptions are skipped, leaving just the name and counts.
        if (info.description.isNotBlank()) Text(info.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // With groupCount 3 and memberCount 1, this reads "3 groups · 1 members" because the
        // labels are never pluralised.
        Text("${info.groupCount} groups · ${info.memberCount} members", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
