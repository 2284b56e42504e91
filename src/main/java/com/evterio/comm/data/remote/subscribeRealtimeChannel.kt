/*
 * Subscribes the given realtime channel and suspends until the subscription is confirmed.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.RealtimeChannel

internal suspend fun subscribeRealtimeChannel(
    channel: RealtimeChannel,
) {
    channel.subscribe(blockUntilSubscribed = true)
}
