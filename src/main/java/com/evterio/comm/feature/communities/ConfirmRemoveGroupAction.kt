/*
 * Builds a click handler that removes nothing itself. It only stores a CommunityConfirm carrying
 * RemoveGroupAction, for whoever observes confirm to show and run.
 */
package com.evterio.comm.feature.communities

import androidx.compose.runtime.MutableState

import com.evterio.comm.data.remote.CommunityGroupSnapshot

internal fun ConfirmRemoveGroupAction(
    confirm: MutableState<CommunityConfirm?>,
    vm: CommunitiesViewModel,
    group: CommunityGroupSnapshot,
): () -> Unit = {
    confirm.value = CommunityConfirm(
        "Remove group?",
        "${group.name} will be unlinked from this Community. Its messages and membership remain intact.",
        "REMOVE",
        RemoveGroupAction(vm, group),
    )
}
