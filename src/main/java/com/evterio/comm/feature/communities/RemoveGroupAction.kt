/*
 * Wraps the view model's group removal in a lambda, passing the group's conversation id and
 * display name.
 */
package com.evterio.comm.feature.communities

import com.evterio.comm.data.remote.CommunityGroupSnapshot

internal fun RemoveGroupAction(
    vm: CommunitiesViewModel,
    group: CommunityGroupSnapshot,
): () -> Unit = { vm.removeGroup(group.conversationId, group.name) }
