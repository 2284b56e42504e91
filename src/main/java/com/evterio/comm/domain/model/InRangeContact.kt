package com.evterio.comm.domain.model

// ─────────────────────────────────────────────────────────────────────────════
// Domain Models
// ─────────────────────────────────────────────────────────────────────────════

/**
 * A known contact.
 *
 * remoteUserId: The remote user id of this contact, or null if unknown.
 */
data class InRangeContact(
    val id:                String,
    val deviceId:          String,
    val callsign:          String,
    val displayName:       String,      // user-visible name (may differ from callsign)
    val publicIdentityKey: String,
    val keyFingerprint:    String,
    val trustStatus:       TrustStatus,
    val createdAt:         Long,
    val remoteUserId:      String?  = null,
    val keyAlgorithm:      String   = "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM",
    val keyVersion:        Int      = 1,
    val lastRemoteSyncAt:  Long?    = null,
    val isFavorite:        Boolean  = false,
    val isIce:             Boolean  = false,
    val privateNickname:   String   = "",
    val anonId:            String   = "",
    val username:          String   = ""
)
