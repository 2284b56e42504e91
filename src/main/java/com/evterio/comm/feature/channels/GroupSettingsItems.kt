/*
 * Emits the group settings section of a lazy list: a divider and heading, a row that opens
 * notification preferences, a line saying who may add members, and a leave button. Callers supply
 * the NavController, the group's info snapshot and a confirmation flag whose state they own.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.evterio.comm.data.remote.GroupInfoSnapshot

@Composable
internal fun LazyItemScope.GroupSettingsItems(
    nav: NavController,
    info: GroupInfoSnapshot,
    leaveConfirm: MutableState<Boolean>,
) {
    HorizontalDivider()
    Text(
        "GROUP SETTINGS",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 5.dp),
    )
    // Tapping navigates by a plain route string, so it must match a destination registered in the
    // host's navigation graph; the lambda is remembered per NavController.
    ListItem(
        headlineContent = { Text("Notification preferences") },
        supportingContent = { Text("Per-group and per-sender alerts apply only to session-registered channels") },
        leadingContent = { Icon(CommIcons.NotificationsOff, contentDescription = null) },
        modifier = Modifier.clickable(
            onClick = remember(nav) { { nav.navigate("notificationSettings") } },
        ),
    )
    // Only the exact string "everyone" shows Everyone; any other value, such as "admins" or a
    // differently cased "Everyone", shows Admins only.
    Text(
        "Who can add members: " +
            if (info.whoCanAddMembers == "everyone") {
                "Everyone"
            } else {
                "Admins only"
            },
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
    )
    TextButton(
        onClick = remember { { leaveConfirm.value = true } },
        enabled = false,
    ) {
        Text("Leave group (coming soon)", color = MaterialTheme.colorScheme.error)
    }
}
