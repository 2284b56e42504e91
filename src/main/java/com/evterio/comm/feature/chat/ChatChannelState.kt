/*
 * Models a channel lookup as loading, unavailable, or available carrying the resolved Channel.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.Channel

sealed interface ChatChannelState {
    data object Loading : ChatChannelState

    data object Unavailable : ChatChannelState

    data class Available(val channel: Channel) : ChatChannelState
}
