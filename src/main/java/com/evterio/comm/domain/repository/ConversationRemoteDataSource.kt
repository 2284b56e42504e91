/*
 * Remote conversation contract: sync, get or create a direct conversation from an in-range
 * contact, create a group, and hide a conversation.
 */
package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.InRangeContact

interface ConversationRemoteDataSource {
    suspend fun syncConversations(currentUserId: String): RemoteResult<Unit>
    suspend fun createOrGetDirect(contact: InRangeContact): RemoteResult<String>
    suspend fun createGroup(
        clientConversationId: String,
        title: String,
        remoteMemberIds: List<String>,
    ): RemoteResult<RemoteGroupConversation>
    /**
     * Implementations that don't override this return a NOT_SUPPORTED failure instead of throwing.
     */
    suspend fun hideForCurrentUser(conversationId: String): RemoteResult<Unit> =
        RemoteResult.Failure("NOT_SUPPORTED", "Conversation hide is unavailable", false)
}
