package com.evterio.comm.feature.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/** Switches to the roam invites for the given id, or to an empty list when there is none. */
class ChatViewModelRoamInvitesSwitch(
    private val viewModel: ChatViewModel,
) {

    suspend operator fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // The value must be a String or null; any other type throws here.
        val id = value as String?
        val flow =
            if (id == null) {
                // A missing id still emits one empty list, so downstream gets a value.
                flowOf(emptyList())
            } else {
                flow { emitRoamInvites(viewModel, id) }
            }
        collector.emitAll(flow)
    }
}
