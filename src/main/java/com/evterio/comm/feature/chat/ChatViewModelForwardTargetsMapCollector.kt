/*
 * Builds each forward-target list from an emitted channel list. It removes the open chat, whose id
 * is read from the view model on every emission, and every CommunityAnnouncement channel, then
 * sorts the rest with ChatViewModelForwardTargetsComparator.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.ChannelType
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters before sorting, so only the remaining channels are ordered; an empty input emits an
 * empty list.
 */
class ChatViewModelForwardTargetsMapCollector(
    private val downstream: FlowCollector<List<Channel>>,
    private val viewModel: ChatViewModel,
) : FlowCollector<List<Channel>> {

    override suspend fun emit(value: List<Channel>) {
        downstream.emit(
            value = value
                .filter { channel ->
                    channel.id != viewModel.channelId
                }
                .filterNot { channel ->
                    channel.type ==
                        ChannelType.CommunityAnnouncement
                }
                .sortedWith(comparator = ChatViewModelForwardTargetsComparator()),
        )
    }
}
