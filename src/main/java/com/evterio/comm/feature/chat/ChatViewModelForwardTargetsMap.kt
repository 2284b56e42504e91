package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Channels a message can be forwarded to: all but the current one and community announcements. */
class ChatViewModelForwardTargetsMap(
    private val upstream: Flow<List<Channel>>,
    private val viewModel: ChatViewModel,
) : Flow<List<Channel>> {

    /**
     * Nothing is filtered until collected, and each collector gets its own upstream collection and
     * ForwardTargetsMapCollector.
     */
    override suspend fun collect(collector: FlowCollector<List<Channel>>) {
        upstream.collect(
            collector = ChatViewModelForwardTargetsMapCollector(downstream = collector, viewModel = viewModel),
        )
    }
}
