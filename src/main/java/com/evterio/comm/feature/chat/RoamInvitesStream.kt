package com.evterio.comm.feature.chat

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Polls the peer's pending invitations every 25 seconds; a failed fetch emits an empty list. */
internal suspend fun FlowCollector<List<RoamTripInvite>>.emitRoamInvites(
    viewModel: ChatViewModel,
    userId: String,
) {
    // Loops until the collector is cancelled, which interrupts the delay.
    while (true) {
        val invites = runCatching { viewModel.roamTripInvites.forPeer(userId) }
            .onFailure { Log.w("CommsRoamInvite", "Invitation list unavailable", it) }
            .getOrDefault(emptyList())
        // After a failed fetch, this replaces earlier invites with nothing.
        emit(invites)
        delay(25000L)
    }
}
