/*
 * Defines the message operations for a channel: an observable message list, sending with a
 * destruct timer and optional reply target, and optional actions. Each optional action either does
 * nothing or reports failure by default, so an implementation overrides only what it supports.
 */
package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.model.Message
import kotlinx.coroutines.flow.Flow

interface MessageRepository {
    fun messages(channelId: String): Flow<List<Message>>
    suspend fun send(channelId: String, text: String, timer: DestructTimer, replyToId: String? = null): RemoteResult<String>
    /**
     * Unless overridden, this fails with code NOT_SUPPORTED, and edit and deleteForEveryone follow
     * the same pattern; panicHide has no default, so every implementation must provide it.
     */
    suspend fun retry(messageId: String): RemoteResult<Unit> =
        RemoteResult.Failure("NOT_SUPPORTED", "Retry not supported", false)
    suspend fun markRead(channelId: String) {}
    suspend fun deleteForEveryone(messageId: String): RemoteResult<Unit> =
        RemoteResult.Failure("NOT_SUPPORTED", "Delete for everyone not supported", false)
    suspend fun edit(messageId: String, text: String): RemoteResult<Unit> =
        RemoteResult.Failure("NOT_SUPPORTED", "Edit not supported", false)
    suspend fun deleteLocal(messageId: String) {}
    suspend fun clearLocalChat(channelId: String) {}
    suspend fun panicHide()

    /** Quitter une conversation = la brûler localement. */
    suspend fun burnReadMessagesOnLeave(channelId: String) {}
}
