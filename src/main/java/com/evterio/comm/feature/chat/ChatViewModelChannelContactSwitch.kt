package com.evterio.comm.feature.chat

import com.evterio.comm.domain.repository.PeopleRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Switches to the remote contact of an available channel, or to a single null value. */
class ChatViewModelChannelContactSwitch(
    private val people: PeopleRepository,
) {

    suspend operator fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // Any value that is not an Available state, or whose channel has no remote contact id,
        // yields a single null instead.
        val flow =
            (value as? ChatChannelState.Available)
                ?.channel
                ?.remoteContactId
                ?.let { contactId ->
                    people.contact(contactId)
                }
                ?: flowOf(value = null)
        collector.emitAll(flow)
    }
}
