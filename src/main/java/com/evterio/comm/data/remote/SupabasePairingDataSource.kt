/*
 * Maps a remote pairing status string, case-insensitively, to a TrustStatus.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.model.TrustStatus

/**
 * Any unrecognised value, including blank, falls back to Pending.
 */
fun mapRemotePairingStatus(value: String): TrustStatus =
    when (value.lowercase()) {
        "accepted", "trusted" -> TrustStatus.Trusted
        "rejected", "revoked" -> TrustStatus.Revoked
        "blocked" -> TrustStatus.Blocked
        else -> TrustStatus.Pending
    }
