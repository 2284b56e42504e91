/*
 * Shows incoming or ongoing call notifications for a call id and peer, and cancels them by call
 * id.
 */
package com.evterio.comm.calls.api

interface CallNotificationManager {
    suspend fun showIncoming(callId: String, peer: CallPeer)
    suspend fun showOngoing(callId: String, peer: CallPeer)
    suspend fun cancel(callId: String)
}
