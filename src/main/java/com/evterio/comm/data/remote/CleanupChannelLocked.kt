/*
 * Tears down a realtime subscription: it cancels each old collector job and waits for it to
 * finish, then removes the old channel from the client.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun cleanupChannelLocked(
    oldCollectors: List<Job>,
    oldChannel: RealtimeChannel?,
    manager: SupabaseRealtimeConnectionManager
) {
    oldCollectors.forEach { job -> job.cancelAndJoin() }
    oldChannel?.let { channel ->
        try {
            // Collectors are already joined here, so none still reads from the channel. A failed
            // removal is recorded in diagnostics and never thrown to the caller.
            manager.client.realtime.removeChannel(channel)
        } catch (exception: Exception) {
            manager.diagnostics.recordException("realtime_cleanup", exception)
        }
    }
}
