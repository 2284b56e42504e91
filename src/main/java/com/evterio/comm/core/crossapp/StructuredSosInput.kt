/*
 * Holds one SOS event as a serializable value that carries source references, severity, reason,
 * lifecycle, timestamps and revision, plus an optional location, team and community.
 */
package com.evterio.comm.core.crossapp

import kotlinx.serialization.Serializable

/**
 * Location, teamId and communityId default to null, so decoding accepts input that leaves them
 * out.
 */
@Serializable
data class StructuredSosInput(
    val canonicalEventId: String,
    val sourceApp: String,
    val sourceEventRef: String,
    val sourceIdentityRef: String,
    val eventType: String,
    val severity: CrossAppSosSeverity,
    val reasonCode: CrossAppSosReasonCode,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val eventRevision: Long,
    val lifecycle: CrossAppSosLifecycle,
    val location: VerifiedSosLocation? = null,
    val teamId: String? = null,
    val communityId: String? = null
)
