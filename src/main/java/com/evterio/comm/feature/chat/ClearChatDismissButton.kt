/*
 * Cancels the clear-chat prompt by lowering the confirm flag, and is disabled while a clear is
 * running so the prompt cannot be dismissed mid-clear.
 */
package com.evterio.comm.feature.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun ClearChatDismissButton(
    clearChatConfirmState: MutableState<Boolean>,
    clearChatBusyState: State<Boolean>,
) {
    TextButton(
        onClick = {
            clearChatConfirmState.value = false
        },
        enabled = !clearChatBusyState.value,
    ) {
        Text("CANCEL")
    }
}
