package com.evterio.comm.feature.chat

import com.evterio.comm.core.settings.ChatPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps chat preferences to the privacy-hidden flag. */
class ChatViewModelPrivacyHiddenMap(
    private val upstream: Flow<ChatPreferences>,
) : Flow<Boolean> {

    /**
     * Each collector triggers its own upstream collection through a new PrivacyHiddenMapCollector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(collector = ChatViewModelPrivacyHiddenMapCollector(collector))
    }
}
