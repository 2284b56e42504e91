/*
 * Maps the realtime client's connection status onto the manager's shared state and decides when to
 * ask for a reconnect. It writes manager._state directly and reads channel, explicitlyDisconnected
 * and auth readiness, so the outcome depends on how those are set when each status arrives.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.core.callwake.AppForegroundTracker
import com.evterio.comm.domain.model.RealtimeState
import io.github.jan.supabase.realtime.Realtime
import kotlinx.coroutines.flow.FlowCollector

internal class RealtimeStatusCollector(
    private val manager: SupabaseRealtimeConnectionManager
) : FlowCollector<Realtime.Status> {
    override suspend fun emit(value: Realtime.Status) {
        when (value) {
            // If the state was Connected, CONNECTING becomes Reconnecting; from Disconnected,
            // Connecting or Reconnecting it becomes Connecting.
            Realtime.Status.CONNECTING -> {
                manager._state.value =
                    if (manager._state.value == RealtimeState.Connected) RealtimeState.Reconnecting
                    else RealtimeState.Connecting
            }
            // With no channel, CONNECTED leaves the state as it was.
            Realtime.Status.CONNECTED -> if (manager.channel != null) {
                manager._state.value = RealtimeState.Connected
            }
            Realtime.Status.DISCONNECTED -> {
                // Reconnect only for an active channel that was not closed on purpose, while the app is in front and auth is ready
                val shouldReconnect = manager.channel != null &&
                    !manager.explicitlyDisconnected &&
                    AppForegroundTracker.isForeground() &&
                    manager.auth.readyForRemoteWork()
                // Example: the app is in the background when the link drops, so the state is set
                // to Disconnected and no retry is scheduled.
                manager._state.value = if (shouldReconnect) RealtimeState.Reconnecting else RealtimeState.Disconnected
                // This uses the same condition that chose Reconnecting, so a retry is scheduled
                // exactly when that state is shown.
                if (shouldReconnect) manager.scheduleReconnect()
            }
        }
    }
}
