/*
 * Checks a structured SOS input against an already verified source identity, then either rejects
 * it with a short code or converts it into a CrossAppEvent addressed to "comms". validate runs its
 * checks in a fixed order and returns at the first failure, so only one code is reported even when
 * several fields are bad. toEvent runs only after every check passes. Each supported source app
 * value is tied to the single package its identity must report.
 */
package com.evterio.comm.core.crossapp

/** Accepts only verified SOS events from supported sibling apps. All other event types are rejected. */
object CrossAppSosIntake {
    /**
     * Maps each accepted sourceApp value to its expected package; any sourceApp missing from this
     * map is rejected before the identity is examined.
     */
    private val sourcePackages = mapOf(
        "evac" to "com.anonincog.evac",
        "survival" to "com.anonincog.survival",
    )
    /**
     * Matches 1 to 180 characters drawn from letters, digits and . _ : -, so empty strings and any
     * whitespace fail.
     */
    private val stableId = Regex("^[A-Za-z0-9._:-]{1,180}$")
    /**
     * Same character set as stableId, but capped at 80 characters.
     */
    private val keyId = Regex("^[A-Za-z0-9._:-]{1,80}$")

    fun validate(
        input: StructuredSosInput,
        identity: VerifiedCrossAppSourceIdentity,
    ): CrossAppSosIntakeResult {
        val expectedPackage = sourcePackages[input.sourceApp]
            ?: return CrossAppSosIntakeResult.Rejected("UNSUPPORTED_SOURCE")
        if (!identity.signatureVerified) {
            return CrossAppSosIntakeResult.Rejected("SIGNATURE_NOT_VERIFIED")
        }
        // The identity must name the same source app as the input, and the next check ties it to
        // that app's package; for example, an "evac" input whose identity reports the survival
        // package fails at the package check.
        if (identity.sourceApp != input.sourceApp) {
            return CrossAppSosIntakeResult.Rejected("SOURCE_IDENTITY_MISMATCH")
        }
        if (identity.packageName != expectedPackage) {
            return CrossAppSosIntakeResult.Rejected("PACKAGE_IDENTITY_MISMATCH")
        }
        if (!keyId.matches(identity.keyId)) {
            return CrossAppSosIntakeResult.Rejected("INVALID_KEY_ID")
        }
        // The comparison ignores case, so "SOS" passes, but the built event always carries the
        // lowercase "sos".
        if (input.eventType.lowercase() != "sos") {
            return CrossAppSosIntakeResult.Rejected("SOS_ONLY")
        }
        if (!stableId.matches(input.canonicalEventId)) {
            return CrossAppSosIntakeResult.Rejected("INVALID_EVENT_ID")
        }
        if (!stableId.matches(input.sourceEventRef)) {
            return CrossAppSosIntakeResult.Rejected("INVALID_SOURCE_EVENT_REF")
        }
        if (!stableId.matches(input.sourceIdentityRef)) {
            return CrossAppSosIntakeResult.Rejected("MISSING_SOURCE_IDENTITY")
        }
        // Zero counts as a valid revision.
        if (input.eventRevision < 0) {
            return CrossAppSosIntakeResult.Rejected("INVALID_REVISION")
        }
        // createdAt must be positive and updatedAt must not precede it; created 1000 with updated
        // 1000 passes, while updated 999 is rejected.
        if (input.createdAtEpochMs <= 0L || input.updatedAtEpochMs < input.createdAtEpochMs) {
            return CrossAppSosIntakeResult.Rejected("INVALID_TIMESTAMPS")
        }
        return CrossAppSosIntakeResult.Accepted(toEvent(input, identity))
    }

    /**
     * The event id and both revisions come straight from the input, and senderUserId is the source
     * identity ref. RED severity becomes CRITICAL priority and AMBER becomes HIGH. The provenance
     * flag is written as "true" because validate has already rejected unverified signatures, and
     * isVerifiedCritical depends on that flag.
     */
    private fun toEvent(
        input: StructuredSosInput,
        identity: VerifiedCrossAppSourceIdentity,
    ): CrossAppEvent = CrossAppEvent(
        eventId = input.canonicalEventId,
        eventRevision = input.eventRevision,
        canonicalRevision = input.eventRevision,
        originalSourceApp = input.sourceApp,
        sourceApp = input.sourceApp,
        destinationApp = "comms",
        eventType = "sos",
        senderUserId = input.sourceIdentityRef,
        teamId = input.teamId,
        latitude = input.location?.latitude,
        longitude = input.location?.longitude,
        createdAtEpochMs = input.createdAtEpochMs,
        priority = if (input.severity == CrossAppSosSeverity.RED) CrossAppPriority.CRITICAL else CrossAppPriority.HIGH,
        actionPayload = buildMap {
            // Every payload value is a string; enums are stored by name so CrossAppSosPresentation
            // can parse them back with valueOf.
            put("source_event_ref", input.sourceEventRef)
            put("source_identity_ref", input.sourceIdentityRef)
            put("sos_severity", input.severity.name)
            put("sos_reason_code", input.reasonCode.name)
            put("source_updated_at_epoch_ms", input.updatedAtEpochMs.toString())
            put("sos_lifecycle", input.lifecycle.name)
            // The location keys exist only when a location was supplied; otherwise latitude and
            // longitude are null too.
            input.location?.also {
                put("location_accuracy_m", it.accuracyMeters.toString())
                put("location_captured_at_epoch_ms", it.capturedAtEpochMs.toString())
                put("location_verified", it.verified.toString())
            }
            // A null or blank communityId leaves community_ref out entirely.
            input.communityId?.takeIf { it.isNotBlank() }?.let { put("community_ref", it) }
        },
        relayHistory = listOf(input.sourceApp),
        provenance = mapOf(
            "source_package" to identity.packageName,
            "source_key_id" to identity.keyId,
            "bridge_signature_verified" to "true",
        ),
    )
}
