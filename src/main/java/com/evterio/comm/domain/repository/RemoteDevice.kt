/*
 * Immutable record of a remote device: its owner, name and model, public key with fingerprint,
 * algorithm and version, and trust status. lastSeenAt may be null.
 */
package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.TrustStatus

data class RemoteDevice(
    val id: String,
    val userId: String,
    val name: String,
    val model: String,
    val publicKey: String,
    val fingerprint: String,
    val keyAlgorithm: String,
    val keyVersion: Int,
    val trustStatus: TrustStatus,
    val lastSeenAt: String? = null,
)
