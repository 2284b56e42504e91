/*
 * Polls one peer's SOS alerts every five seconds and emits each list into the flow until the
 * collector is cancelled.
 */
package com.evterio.comm.feature.chat

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<ContactSosChatAlert>>.emitContactSosAlerts(
    model: ChatViewModel,
    peerId: String,
) {
    while (true) {
        val result = runCatching { model.contactSosChat.forPeer(peerId) }
        result.exceptionOrNull()?.let { Log.w("CommsContactSOS", "SOS list unavailable") }
        // A failed fetch emits an empty list.
        emit(result.getOrDefault(emptyList()))
        delay(5000L)
    }
}
