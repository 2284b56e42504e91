/*
 * Binds call signalling to the local identity from the identity provider, which is read again on
 * each check. Outgoing envelopes must carry the local user and device as sender, and incoming ones
 * must name the local user as recipient.
 */
package com.evterio.comm.calls.security

import com.evterio.comm.calls.api.CallSecurity
import com.evterio.comm.calls.api.LocalCallIdentity
import com.evterio.comm.calls.integration.CallIdentityProvider
import com.evterio.comm.calls.signaling.CallSignalEnvelope
import java.util.UUID

/**
 * Checks Calls V2 envelope sender and recipient against the current local
 * call identity.
 */
class TransportAuthenticatedCallSecurity(
    private val identityProvider: CallIdentityProvider
) : CallSecurity {
    override fun newCallId(): String = UUID.randomUUID().toString()

    override fun newSessionId(): String = UUID.randomUUID().toString()

    /**
     * Throws IllegalArgumentException on either mismatch instead of returning a flag; a matching
     * envelope comes back as the same instance.
     */
    override suspend fun authenticateOutgoing(envelope: CallSignalEnvelope): CallSignalEnvelope {
        val identity: LocalCallIdentity = identityProvider.currentIdentity()
        require(envelope.senderUserId == identity.userId) { "Calls V2 sender user mismatch" }
        require(envelope.senderDeviceId == identity.deviceId) { "Calls V2 sender device mismatch" }
        return envelope
    }

    override suspend fun verifyIncoming(envelope: CallSignalEnvelope): Boolean {
        val identity: LocalCallIdentity = identityProvider.currentIdentity()
        // A null recipient device counts as addressed to every device of the local user.
        return envelope.recipientUserId == identity.userId &&
            (envelope.recipientDeviceId == null || envelope.recipientDeviceId == identity.deviceId)
    }
}
