package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableState

import com.evterio.comm.domain.model.Message

/**
 * Only the message id crosses the bridge, keyed by this chat's channel.
 */
internal suspend fun updateDecoyReply(
    vm: ChatViewModel,
    replyTo: MutableState<Message?>,
) {
        // Publish the current reply target (or its clearing) for this
        // channel via the decoy reply bridge.
        DecoyReplyBridge.update(vm.channelId, replyTo.value?.id)
    }
