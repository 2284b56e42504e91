/*
 * Reloads the current user's trusted devices on each device update that the deduplicator accepts.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

internal suspend fun SupabaseRealtimeConnectionManager.trustDevicesOnUpdate(
    deviceUpdates: Flow<PostgresAction.Update>,
    currentUser: String
) {
    // The key holds the full updated record rather than an id, under its own prefix.
    deviceUpdates.collect { update ->
        if (deduplicator.accept("device-update:${update.record}")) devices.trustedDevices(currentUser)
    }
}
