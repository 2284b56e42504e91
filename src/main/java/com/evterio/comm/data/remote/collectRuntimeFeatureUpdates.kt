/*
 * Drains runtime feature updates into a RuntimeFeatureCollector, and the call suspends for as long
 * as the flow keeps emitting.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

internal suspend fun collectRuntimeFeatureUpdates(
    runtimeFeatureUpdates: Flow<PostgresAction.Update>,
    manager: SupabaseRealtimeConnectionManager,
) {
    runtimeFeatureUpdates.collect(RuntimeFeatureCollector(manager))
}
