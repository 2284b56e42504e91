/*
 * Mirrors each channel status into client state; it never returns normally, ending only through
 * cancellation or an error.
 */
package com.evterio.comm.calls.signaling

import io.github.jan.supabase.realtime.RealtimeChannel

internal suspend fun watchRealtimeStatus(next: RealtimeChannel, client: SupabaseCallSignalingClient): Nothing =
    next.status.collect(StatusCollector(client))
