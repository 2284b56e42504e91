/*
 * Confirms a clear-chat prompt. A tap first drops the reply target, the message selection, the
 * action target and any edit in progress. It then asks the view model to clear the local chat and
 * lowers the confirm flag.
 */
package com.evterio.comm.feature.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evterio.comm.domain.model.Message

@Composable
internal fun ClearChatButton(
    selectedMessageIdsState: MutableState<Set<String>>,
    vm: ChatViewModel,
    clearChatConfirmState: MutableState<Boolean>,
    clearChatBusyState: State<Boolean>,
    replyToState: MutableState<Message?>,
    selectedMessageForActionsState: MutableState<Message?>,
    editingMessageState: MutableState<Message?>,
) {
    TextButton(
        onClick = {
            replyToState.value = null
            selectedMessageIdsState.value = emptySet()
            selectedMessageForActionsState.value = null
            editingMessageState.value = null
            vm.clearLocalChat()
            clearChatConfirmState.value = false
        },
        enabled = !clearChatBusyState.value,
    ) {
        Text(if (clearChatBusyState.value) "CLEARING\u2026" else "CLEAR CHAT")
    }
}
