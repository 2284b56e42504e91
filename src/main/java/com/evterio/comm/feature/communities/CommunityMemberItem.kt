/*
 * Draws one member row of a lazy list, chosen by index; a tap writes that member into the shared
 * selectedMember state.
 */
package com.evterio.comm.feature.communities

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evterio.comm.data.remote.GroupMemberSnapshot

class CommunityMemberItem(
    private val items: List<GroupMemberSnapshot>,
    private val selectedMember: MutableState<GroupMemberSnapshot?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items, so the lazy list's count should equal items.size.
        val member = items[index]
        CommunityMemberRow(
            member = member,
            onClick = { selectedMember.value = member },
        )
    }
}
