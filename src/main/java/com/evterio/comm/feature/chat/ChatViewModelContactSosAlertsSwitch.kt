package com.evterio.comm.feature.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/** Switches to the SOS alerts for the given id, or to an empty list when there is none. */
class ChatViewModelContactSosAlertsSwitch(
    private val viewModel: ChatViewModel,
) {

    suspend operator fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // Only a String or null is accepted; other types fail this cast.
        val id = value as String?
        val flow =
            if (id == null) {
                // With no id, one empty list is emitted, so downstream gets a value instead of
                // nothing.
                flowOf(emptyList())
            } else {
                flow { emitContactSosAlerts(viewModel, id) }
            }
        collector.emitAll(flow)
    }
}
