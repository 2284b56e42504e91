/*
 * Pairing request record holding the raw payload and trust status; direction defaults to
 * LocalOnly, and the remote ids and error code stay null unless supplied.
 */
package com.evterio.comm.domain.model

data class PairingRequest(
    val id: String,
    val payload: String,
    val contactId: String?,
    val status: TrustStatus,
    val createdAt: Long,
    val direction: PairingDirection = PairingDirection.LocalOnly,
    val remoteUserId: String? = null,
    val remoteDeviceId: String? = null,
    val safeErrorCode: String? = null,
)
