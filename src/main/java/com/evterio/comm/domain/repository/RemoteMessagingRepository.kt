/*
 * Declares suspend operations against a remote messaging backend, each returning a RemoteResult
 * with either a value or failure details. A status flow exposes backend state for observers. This
 * interface does not fix the order in which these calls must be made.
 */
package com.evterio.comm.domain.repository

import kotlinx.coroutines.flow.Flow

interface RemoteMessagingRepository {
    val status: Flow<BackendStatus>
    suspend fun createOrRestoreAccount(): RemoteResult<String>
    suspend fun registerDevice(): RemoteResult<Unit>
    suspend fun reconnectBackend(): RemoteResult<Unit>
    suspend fun publishPublicKey(): RemoteResult<Unit>
    suspend fun createDirectConversation(contactId: String): RemoteResult<String>
    suspend fun createGroupConversation(localChannelId: String, name: String, members: List<String>): RemoteResult<String>
    suspend fun sendEncryptedMessage(messageId: String): RemoteResult<Unit>
    suspend fun subscribeToConversation(id: String): RemoteResult<Unit>
    suspend fun sendDeliveryReceipt(messageId: String): RemoteResult<Unit>
    suspend fun sendReadReceipt(messageId: String): RemoteResult<Unit>
    suspend fun sendCheckIn(id: String): RemoteResult<Unit>
    suspend fun deleteMessageForEveryone(messageId: String): RemoteResult<Unit>
    suspend fun editEncryptedMessage(messageId: String, text: String): RemoteResult<Unit>
    suspend fun syncPendingOutbox(): RemoteResult<Int>
    /**
     * The default does no remote work and reports success with zero, so an implementation that
     * doesn't override it always returns Success(0).
     */
    suspend fun burnReadMessagesOnLeave(conversationId: String, messageIds: List<String>): RemoteResult<Int> = RemoteResult.Success(0)
    /**
     * This is the only member besides status that isn't suspend, so it can be called without a
     * coroutine.
     */
    fun clearSafeError()
}
