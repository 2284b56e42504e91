package com.evterio.comm.domain.model

/** A linked device and its trust status. */
data class TrustedDevice(
    val id: String,
    val ownerId: String,
    val name: String,
    val publicKey: String,
    val trustStatus: TrustStatus,
    val createdAt: Long,
    val keyFingerprint: String = "",
    val keyVersion: Int = 1,
    val lastSeenAt: Long? = null,
)
