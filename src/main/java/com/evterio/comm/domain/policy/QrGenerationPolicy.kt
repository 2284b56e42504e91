/*
 * Decides when a QR code may be generated and when it must be issued again.
 */
package com.evterio.comm.domain.policy

import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.repository.BackendStatus

object QrGenerationPolicy {
    /**
     * Ten minutes: 10 × 60 × 1,000 = 600,000 ms.
     */
    const val VALIDITY_MS = 10 * 60 * 1_000L

    private fun BackendStatus.qrBootstrapComplete(): Boolean = deviceRegistered

    fun canGenerate(identity: LocalIdentity?, backend: BackendStatus): Boolean =
        identity != null && backend.authenticated && backend.profileSynced &&
            backend.remoteUserId != null && backend.qrBootstrapComplete() &&
            identity.publicIdentityKey.isNotBlank()

    /**
     * An issuedAt of 0 forces regeneration; otherwise it happens once now reaches issuedAt +
     * 600,000.
     */
    fun shouldRegenerate(identity: LocalIdentity?, backend: BackendStatus, issuedAt: Long, now: Long): Boolean =
        canGenerate(identity, backend) && (issuedAt == 0L || now >= issuedAt + VALIDITY_MS)
}
