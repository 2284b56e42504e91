/*
 * Exposes online state as a Boolean Flow and a suspending request to sync.
 */
package com.evterio.comm.domain.repository

import kotlinx.coroutines.flow.Flow

interface SyncManager {
    val online: Flow<Boolean>
    suspend fun requestSync()
}
