/*
 * Sends each text to the target channel with the destruct timer off, counts the failures, then
 * posts one flagged notice.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.repository.RemoteResult

internal suspend fun ChatViewModel.forwardMessages(
    payload: List<String>,
    targetChannelId: String,
) {
    var failures = 0
    payload.forEach { text ->
        when (messagesRepo.send(targetChannelId, text, DestructTimer.Off, null)) {
            is RemoteResult.Success -> Unit
            is RemoteResult.Failure -> failures++
        }
    }
    // Five texts with two failures give "Forwarded 3 of 5 messages" as an error. With no failures
    // they give "5 messages forwarded".
    _messageActionNotice.value =
        if (failures == 0) {
            "${payload.size} message${if (payload.size == 1) "" else "s"} forwarded" to false
        } else {
            "Forwarded ${payload.size - failures} of ${payload.size} messages" to true
        }
}
