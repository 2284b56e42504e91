package com.evterio.comm.feature.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Switches to the reactions of the conversation, or to the default state for a blank id. */
class ChatViewModelReactionStateSwitch(
    private val viewModel: ChatViewModel,
) {

    suspend operator fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        val convId = value as String?
        val flow =
            if (convId.isNullOrBlank()) {
                flowOf(
                    value = MessageReactionsRepository.ConversationReactionState(),
                )
            } else {
                viewModel.reactionsRepo.observe(convId)
            }
        collector.emitAll(
            flow = flow,
        )
    }
}
