/*
 * Renders the lazy-list row at an index as a pending join request. The row has a headline,
 * supporting text and action buttons, and the buttons receive the view model and current UI state.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.evterio.comm.data.remote.GroupJoinRequestSnapshot

private class JoinRequestItems(
    private val items: List<*>,
    private val vm: GroupDetailsViewModel,
    private val state: State<GroupDetailsUiState>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is not a GroupJoinRequestSnapshot.
        val req = items[index] as GroupJoinRequestSnapshot
        ListItem(
            headlineContent = { JoinRequestHeadline(req) },
            supportingContent = { JoinRequestSupporting(req) },
            trailingContent = { GroupJoinRequestButtons(vm, req, state) }
        )
    }
}
