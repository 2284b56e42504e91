/*
 * Turns a flow of the current channel, possibly null, into availability states, one state per
 * upstream value.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the current channel to its availability state. */
class ChatViewModelChannelStateMap(
    private val upstream: Flow<Channel?>,
) : Flow<ChatChannelState> {

    override suspend fun collect(collector: FlowCollector<ChatChannelState>) {
        // A fresh collector per collect call keeps separate collections independent.
        upstream.collect(collector = ChatViewModelChannelStateMapCollector(collector))
    }
}
