/*
 * Saves nonblank composer text as this channel's draft and otherwise clears the stored draft.
 */
package com.evterio.comm.feature.chat

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun saveOrClearDraft(
    context: Context,
    vm: ChatViewModel,
    text: MutableState<String>,
    pendingSendText: MutableState<String?>,
) {
        when {
            text.value.isNotBlank() -> ChatDraftStore.save(context, vm.channelId, text.value)
            // While a send is pending, blank text leaves the stored draft untouched.
            pendingSendText.value == null -> ChatDraftStore.clear(context, vm.channelId)
        }
    }
