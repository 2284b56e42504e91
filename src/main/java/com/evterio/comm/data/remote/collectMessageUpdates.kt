/*
 * Drains the message update flow into one MessageUpdateCollector, suspending until the flow
 * completes or the caller is cancelled.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

internal suspend fun collectMessageUpdates(
    messageUpdates: Flow<PostgresAction.Update>,
    manager: SupabaseRealtimeConnectionManager,
) {
    messageUpdates.collect(MessageUpdateCollector(manager))
}
