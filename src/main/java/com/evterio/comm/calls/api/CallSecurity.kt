/*
 * Creates call and session ids, returns an authenticated envelope for each outgoing signal
 * envelope, and reports whether an incoming envelope verifies.
 */
package com.evterio.comm.calls.api

import com.evterio.comm.calls.signaling.CallSignalEnvelope

interface CallSecurity {
    fun newCallId(): String
    fun newSessionId(): String
    suspend fun authenticateOutgoing(
        envelope: CallSignalEnvelope,
    ): CallSignalEnvelope
    suspend fun verifyIncoming(
        envelope: CallSignalEnvelope,
    ): Boolean
}
