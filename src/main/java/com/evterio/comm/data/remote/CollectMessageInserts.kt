/*
 * Runs a MessageInsertCollector over the message insert flow. Unlike the other helpers, it takes
 * no user.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

internal suspend fun collectMessageInserts(
    messageInserts: Flow<PostgresAction.Insert>,
    manager: SupabaseRealtimeConnectionManager
) {
    messageInserts.collect(MessageInsertCollector(manager))
}
