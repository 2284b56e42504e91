/*
 * Converts each nullable channel into a ChatChannelState and forwards it downstream.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelChannelStateMapCollector(
    private val downstream: FlowCollector<ChatChannelState>,
) : FlowCollector<Channel?> {

    override suspend fun emit(value: Channel?) {
        downstream.emit(
            value = if (value == null) {
                // A null value is not skipped: it becomes Unavailable, so downstream gets exactly
                // one state per upstream value.
                ChatChannelState.Unavailable
            } else {
                ChatChannelState.Available(
                    channel = value,
                )
            },
        )
    }
}
