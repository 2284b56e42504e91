/*
 * Routes the hub contact insert flow to one HubContactInsertHandler, and as a suspend scope
 * function it fits directly as a launch block.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal class HubContactInsertsCollector(
    private val hubContactInserts: Flow<PostgresAction.Insert>,
    private val manager: SupabaseRealtimeConnectionManager,
    private val currentUser: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends for as long as the flow lasts.
        hubContactInserts.collect(HubContactInsertHandler(manager, currentUser))
    }
}
