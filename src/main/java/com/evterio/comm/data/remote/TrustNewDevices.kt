/*
 * Reloads the current user's trusted devices on each device insert that the deduplicator accepts.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

internal suspend fun SupabaseRealtimeConnectionManager.trustNewDevices(
    deviceInserts: Flow<PostgresAction.Insert>,
    currentUser: String
) {
    // The key is the inserted record's string form, prefixed separately from update events.
    deviceInserts.collect { insert ->
        if (deduplicator.accept("device-insert:${insert.record}")) devices.trustedDevices(currentUser)
    }
}
