/*
 * Renders the lazy-list row at an index as a group member and stores the tapped member in the
 * shared selection state.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evterio.comm.data.remote.GroupMemberSnapshot

private class GroupMemberItems(
    private val items: List<*>,
    private val selectedMember: MutableState<GroupMemberSnapshot?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if this entry is not a member snapshot.
        val member = items[index] as GroupMemberSnapshot
        GroupMemberRow(member) { selectedMember.value = member }
    }
}
