package com.evterio.comm.calls.signaling

import io.github.jan.supabase.realtime.RealtimeChannel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StatusCollector(
    private val client: SupabaseCallSignalingClient,
) : FlowCollector<RealtimeChannel.Status> {
    override suspend fun emit(value: RealtimeChannel.Status) = client.mutableStatus.update {
        // Only SUBSCRIBED counts as an active subscription; every other status clears it.
        it.copy(receiverSubscriptionActive = value == RealtimeChannel.Status.SUBSCRIBED, channelState = value.name)
    }
}
