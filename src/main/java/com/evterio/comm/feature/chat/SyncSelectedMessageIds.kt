/*
 * Prunes the selection to the IDs still present in the current message list.
 */
package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evterio.comm.domain.model.Message

internal suspend fun syncSelectedMessageIds(
    selectedMessageIds: MutableState<Set<String>>,
    messages: State<List<Message>>,
) {
        // An empty message list clears the whole selection.
        selectedMessageIds.value = (selectedMessageIds.value
            intersect messages.value.map { it.id }.toSet())
    }
