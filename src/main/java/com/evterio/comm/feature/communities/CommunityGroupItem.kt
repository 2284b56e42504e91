package com.evterio.comm.feature.communities

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.evterio.comm.data.remote.CommunityGroupSnapshot

internal class CommunityGroupItem(
    private val items: List<CommunityGroupSnapshot>,
    private val canAdmin: Boolean,
    private val vm: CommunitiesViewModel,
    private val nav: NavController,
    private val confirm: MutableState<CommunityConfirm?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list item count must equal items.size, or this throws.
        val group = items[index]
        // Admin controls appear only when groupKind is exactly "group". Other kinds get canRemove
        // false even for admins, so they can never be deleted from here.
        CommunityGroupRow(
            group = group,
            canRemove = canAdmin && group.groupKind == "group",
            onClick = OpenGroupAction(nav, vm, group),
            onRemove = ConfirmRemoveGroupAction(confirm, vm, group),
        )
    }
}
