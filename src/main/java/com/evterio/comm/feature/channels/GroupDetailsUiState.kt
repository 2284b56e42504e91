/*
 * Holds the group details screen state as one immutable value, with a default for every field.
 */
package com.evterio.comm.feature.channels

import com.evterio.comm.data.remote.GroupInfoSnapshot
import com.evterio.comm.data.remote.GroupInviteSnapshot
import com.evterio.comm.domain.model.Channel

/**
 * A default instance means loading, not working, no data or messages, and the group not left.
 */
data class GroupDetailsUiState(
    val loading: Boolean = true,
    val working: Boolean = false,
    val channel: Channel? = null,
    val info: GroupInfoSnapshot? = null,
    val avatarUrl: String? = null,
    val invite: GroupInviteSnapshot? = null,
    val notice: String? = null,
    val error: String? = null,
    val leftGroup: Boolean = false,
)
