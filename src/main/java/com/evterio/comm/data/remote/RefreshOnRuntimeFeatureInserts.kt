/*
 * Calls liveRuntime.refresh() for each inserted runtime-feature row whose app_id equals
 * com.evterio.comm; rows for other apps, or rows without app_id, are ignored, and no deduplication
 * is applied.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun SupabaseRealtimeConnectionManager.refreshOnRuntimeFeatureInserts(
    runtimeFeatureInserts: Flow<PostgresAction.Insert>
) {
    runtimeFeatureInserts.collect { insert ->
        if (insert.record["app_id"]?.jsonPrimitive?.contentOrNull == "com.evterio.comm") {
            liveRuntime.refresh()
        }
    }
}
