/*
 * Draws the community settings block as a lazy list item: a divider, a heading, an explanatory
 * note and action buttons. The buttons do not act directly. They only set the shared leaveConfirm
 * or deleteConfirm flag to true, and nothing here resets either flag.
 */
package com.evterio.comm.feature.communities

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CommunitySettingsItem(
    private val role: String,
    private val leaveConfirm: MutableState<Boolean>,
    private val deleteConfirm: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The divider separates this block from the list items before it.
        HorizontalDivider()
        Text(
            "COMMUNITY SETTINGS",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(top = 5.dp),
        )
        Text(
            "Announcements are admin-only publishing. Members can read through the existing encrypted group conversation.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(vertical = 5.dp),
        )
        // Shown for every role, including the owner.
        TextButton(
            onClick = { leaveConfirm.value = true },
            content = { Text("Leave Community") },
        )
        // Only the owner may delete the community
        if (role == "owner") {
            // The role match is exact and case-sensitive, so any other value, an admin included,
            // sees no delete button.
            TextButton(
                onClick = { deleteConfirm.value = true },
                content = { Text("Delete Community") },
            )
        }
    }
}
