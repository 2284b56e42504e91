/*
 * Subscribes the channel, suspending until the library confirms the join.
 */
package com.evterio.comm.calls.signaling

import io.github.jan.supabase.realtime.RealtimeChannel

internal suspend fun subscribeRealtime(channel: RealtimeChannel) = channel.subscribe(true)
