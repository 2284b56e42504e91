package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.InRangeContact

/** Peer user id whose SOS alerts should be loaded; null unless live context is wanted, no recovery
 * has started and the chat is an available direct channel with a known peer. */
internal fun sosTargetUserId(
    channelState: ChatChannelState,
    contact: InRangeContact?,
    shouldLoadLiveContext: Boolean,
    recoveryStarted: Boolean,
): String? {
    if (!shouldLoadLiveContext || recoveryStarted) return null
    // Any state other than Available gives a null channel, which fails the Direct check and
    // returns null.
    val channel = (channelState as? ChatChannelState.Available)?.channel
    if (channel?.type != ChannelType.Direct) return null
    val peerId = contact?.remoteUserId
    return peerId.takeIf { !it.isNullOrBlank() }
}
