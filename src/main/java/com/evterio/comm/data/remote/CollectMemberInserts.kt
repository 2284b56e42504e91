/*
 * Runs a MemberInsertCollector over the member insert flow and suspends until that flow ends or
 * the caller is cancelled.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

internal suspend fun collectMemberInserts(
    memberInserts: Flow<PostgresAction.Insert>,
    manager: SupabaseRealtimeConnectionManager,
    currentUser: String
) {
    memberInserts.collect(MemberInsertCollector(manager, currentUser))
}
