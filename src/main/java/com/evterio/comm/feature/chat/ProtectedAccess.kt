package com.evterio.comm.feature.chat

import com.evterio.comm.core.settings.ChatPreferences

/** True when the open channel may be shown: chats are unlocked, or it was already accessed. */
internal fun protectedAccess(
    state: ChatChannelState,
    accessedProtectedChannelIds: Set<String>,
    securityPreferences: ChatPreferences,
): Boolean {
    // Any state other than Available hides the channel, even when chats are unlocked.
    val channel = (state as? ChatChannelState.Available)?.channel ?: return false
    return !securityPreferences.locked || channel.id in accessedProtectedChannelIds
}
