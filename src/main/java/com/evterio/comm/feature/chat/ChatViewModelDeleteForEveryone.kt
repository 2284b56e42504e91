/*
 * Deletes messages for all participants one at a time, then posts a notice that pairs its text
 * with an error flag.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.domain.repository.RemoteResult

internal suspend fun ChatViewModel.deleteForEveryone(messageIds: Set<String>) {
    var deleted = 0
    messageIds.forEach { messageId ->
        when (val result = messagesRepo.deleteForEveryone(messageId)) {
            is RemoteResult.Success -> deleted++
            is RemoteResult.Failure -> {
                _messageActionNotice.value =
                    userFriendly(result.message) to true
                // The first failure stops the loop, so earlier deletions stay and no success count
                // is shown.
                return
            }
        }
    }
    _messageActionNotice.value =
        (if (deleted == 1) "Message deleted for everyone" else "$deleted messages deleted for everyone") to
            false
}
