/*
 * Forwards only the privacyHidden field of each preferences value downstream, one Boolean per
 * emission, keeping repeated values.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.core.settings.ChatPreferences
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelPrivacyHiddenMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<ChatPreferences> {

    override suspend fun emit(value: ChatPreferences) {
        downstream.emit(
            value = value.privacyHidden,
        )
    }
}
