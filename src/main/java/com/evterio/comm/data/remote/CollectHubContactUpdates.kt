/*
 * Runs a HubContactUpdateCollector over the hub-contact update flow and suspends until that flow
 * ends or the caller is cancelled.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

internal suspend fun collectHubContactUpdates(
    hubContactUpdates: Flow<PostgresAction.Update>,
    manager: SupabaseRealtimeConnectionManager,
    currentUser: String
) {
    hubContactUpdates.collect(HubContactUpdateCollector(manager, currentUser))
}
