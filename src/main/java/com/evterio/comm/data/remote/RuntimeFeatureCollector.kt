/*
 * Refreshes the manager's live runtime when a feature row is updated, but only if the row's app_id
 * matches this app's package name.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class RuntimeFeatureCollector(
    private val manager: SupabaseRealtimeConnectionManager,
) : FlowCollector<PostgresAction.Update> {
    override suspend fun emit(value: PostgresAction.Update) {
        // Only feature changes for this app trigger a runtime refresh
        if (value.record["app_id"]?.jsonPrimitive?.contentOrNull == "com.evterio.comm") {
            manager.liveRuntime.refresh()
        }
    }
}
