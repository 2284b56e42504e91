/*
 * Forwards a send to MessageRepository and returns its RemoteResult unchanged, so callers see
 * success or failure exactly as the repository reports it.
 */
package com.evterio.comm.domain.usecase

import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.repository.MessageRepository
import com.evterio.comm.domain.repository.RemoteResult
import javax.inject.Inject

class SendMessageUseCase @Inject constructor(
    private val repository: MessageRepository
) {
    /**
     * Arguments pass through in order with no validation, so empty text or channel reach the
     * repository as given.
     */
    suspend operator fun invoke(channel: String, text: String, timer: DestructTimer): RemoteResult<String> =
        repository.send(channel, text, timer)
}
