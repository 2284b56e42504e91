/*
 * Acts on the text send state. Sent and Queued clear the pending text, and Queued also shows a
 * notice. Error puts the unsent text back into an empty composer, saves it as the draft and shows
 * the error. Idle and Sending are left unconsumed.
 */
package com.evterio.comm.feature.chat

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlin.Pair

internal fun runSendStateEffect(
    vm: ChatViewModel,
    context: Context,
    sendState: State<ChatSendState>,
    pendingSendText: MutableState<String?>,
    sendNotice: MutableState<Pair<String, Boolean>?>,
    text: MutableState<String>,
) {
    when (val s = sendState.value) {
        ChatSendState.Idle -> Unit
        ChatSendState.Sending -> Unit
        is ChatSendState.Sent -> {
            pendingSendText.value = null
            sendNotice.value = null
            vm.consumeSendState()
        }
        is ChatSendState.Queued -> {
            pendingSendText.value = null
            sendNotice.value = "QUEUED · ${s.message}" to false
            vm.consumeSendState()
        }
        is ChatSendState.Error -> {
            val pending = pendingSendText.value
            // The text is restored only if the user has typed nothing since and there was text
            // pending, so new input is never replaced.
            if (text.value.isBlank() && !pending.isNullOrBlank()) {
                text.value = pending
                ChatDraftStore.save(context, vm.channelId, pending)
                vm.onComposerChanged(true)
            }
            pendingSendText.value = null
            // The true flag marks this notice as an error, unlike the false flag on the Queued
            // notice.
            sendNotice.value = s.message to true
            vm.consumeSendState()
        }
    }
}
