package com.evterio.comm.data.repository

import com.evterio.comm.domain.repository.SyncManager
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Always reports online and performs no remote work when a sync is requested.
 */
class ProdSyncManager @Inject constructor() : SyncManager {
    /**
     * Emits true once and completes, so no change in connectivity is ever reported.
     */
    override val online: Flow<Boolean> = flowOf(true)
    override suspend fun requestSync() = Unit
}
