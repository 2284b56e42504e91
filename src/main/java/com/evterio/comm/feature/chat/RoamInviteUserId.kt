/*
 * Returns the user id whose roaming invites should be loaded, or null whenever any condition below
 * fails.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.InRangeContact

internal fun roamInviteUserId(
    state: ChatChannelState,
    contact: InRangeContact?,
    usesMessaging: Boolean,
    hiddenContact: Boolean,
): String? {
    if (!usesMessaging || hiddenContact) {
        return null
    }
    val channel = (state as? ChatChannelState.Available)?.channel ?: return null
    // Only direct channels use the contact; a null contact or a blank remote id yields null.
    return channel.takeIf { it.type == ChannelType.Direct }
        ?.let { contact }
        ?.remoteUserId
        ?.takeIf(String::isNotBlank)
}
