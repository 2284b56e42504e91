/*
 * Remote message contract: sync missing, single or deleted messages, each returning an Int result,
 * send a queued message for a String result, and delete or edit a message by id.
 */
package com.evterio.comm.domain.repository

interface MessageRemoteDataSource {
    suspend fun syncMissingMessages(): RemoteResult<Int>
    suspend fun syncMessage(remoteMessageId: String): RemoteResult<Int>
    suspend fun sendQueued(messageId: String): RemoteResult<String>
    suspend fun syncDeletedMessages(): RemoteResult<Int>
    suspend fun deleteForEveryone(messageId: String): RemoteResult<Unit>
    suspend fun edit(messageId: String, text: String): RemoteResult<Unit>
}
