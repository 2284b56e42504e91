/*
 * Handles each realtime insert. It bumps the event counter first, so rejected rows still count. It
 * then decodes the row's envelope column and passes it to deliver with the local identity. Any
 * failure in decoding or delivery other than cancellation is stored as lastRejectedReason, and
 * collection keeps going.
 */
package com.evterio.comm.calls.signaling

import com.evterio.comm.calls.api.LocalCallIdentity

import io.github.jan.supabase.realtime.PostgresAction

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class InsertCollector(
    private val client: SupabaseCallSignalingClient,
    private val identity: LocalCallIdentity,
) : FlowCollector<PostgresAction.Insert> {
    override suspend fun emit(value: PostgresAction.Insert) {
        client.mutableStatus.update {
            it.copy(realtimeEvents = it.realtimeEvents + 1)
        }.runCatching {
            // A row without an envelope key throws from requireNotNull and is recorded like any
            // decode error.
            val envelope = client.json.decodeFromJsonElement(
                CallSignalEnvelope.serializer(),
                requireNotNull(value.record["envelope"]),
            )
            client.deliver(envelope, identity, "realtime")
        }.onFailure {
            // Cancellation must propagate instead of being reported as a decode error.
            if (it is CancellationException) throw it
        }.getOrElse { error ->
            client.mutableStatus.update { it.copy(lastRejectedReason = client.errorCode("realtime_decode", error)) }
        }
    }
}
