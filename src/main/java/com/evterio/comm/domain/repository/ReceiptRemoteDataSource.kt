/*
 * Sends delivered and read receipts for one message id.
 */
package com.evterio.comm.domain.repository

interface ReceiptRemoteDataSource {
    suspend fun delivered(messageId: String): RemoteResult<Unit>
    suspend fun read(messageId: String): RemoteResult<Unit>
}
