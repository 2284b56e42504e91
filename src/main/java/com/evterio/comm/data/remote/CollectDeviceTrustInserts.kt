/*
 * Runs a DeviceTrustInsertCollector over the device-trust insert flow and suspends until that flow
 * ends or the caller is cancelled.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

internal suspend fun collectDeviceTrustInserts(
    deviceTrustInserts: Flow<PostgresAction.Insert>,
    manager: SupabaseRealtimeConnectionManager,
    currentUser: String
) {
    deviceTrustInserts.collect(DeviceTrustInsertCollector(manager, currentUser))
}
