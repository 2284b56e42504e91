package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Implementing suspend (CoroutineScope) -> Unit lets an instance be passed straight to launch as
 * its block.
 */
internal class PairingInsertsCollector(
    private val pairingInserts: Flow<PostgresAction.Insert>,
    private val manager: SupabaseRealtimeConnectionManager,
    private val currentUser: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pairingInserts.collect(PairingInsertCollector(manager, currentUser))
    }
}
