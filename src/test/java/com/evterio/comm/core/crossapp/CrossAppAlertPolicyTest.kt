/*
 * Exercises the sister-app alert pipeline. CrossAppSosIntake turns a structured SOS and a verified
 * source identity into either a CrossAppEvent or a coded rejection. CrossAppAlertPolicyStore maps
 * an event and its source app's stored mode to a CrossAppAlertDecision. CrossAppNotificationPolicy
 * turns an event into a title and body. The store reads modes and the critical override through a
 * persistence object, either the shared-preferences one or the in-memory class at the bottom.
 * Building a second store over the same object shows what was saved.
 */
package com.evterio.comm.core.crossapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** How alerts from the sister apps are let through, from SOS intake to the per-app policy. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CrossAppAlertPolicyTest {
    /**
     * This is the decision a NAV event gets before any mode is stored. Assertions compare the
     * three positional flags as a whole.
     */
    private val full = CrossAppAlertDecision(true, true, true)

    @Test
    fun eachModeLimitsPresentationAndIsRemembered() {
        val persistence = SharedPreferencesCrossAppAlertPolicyPersistence(RuntimeEnvironment.getApplication())
        val store = CrossAppAlertPolicyStore(persistence)
        val navCommand = navEvent(payload = mapOf("command" to "RALLY_POINT"), type = "command")
        assertEquals(full, store.decision(navCommand))

        // Each stricter mode clears one more flag from the right: SILENT clears the third, MUTE
        // also clears the second, and BLOCK clears all three.
        store.setMode(CrossAppApps.NAV, CrossAppAlertMode.SILENT)
        assertEquals(CrossAppAlertDecision(true, true, false), store.decision(navCommand))
        store.setMode(CrossAppApps.NAV, CrossAppAlertMode.MUTE)
        assertEquals(CrossAppAlertDecision(true, false, false), store.decision(navCommand))
        store.setMode(CrossAppApps.NAV, CrossAppAlertMode.BLOCK)
        assertEquals(CrossAppAlertDecision(false, false, false), store.decision(navCommand))

        // A new store over the same preferences sees the saved mode; Comms itself has no mode.
        assertEquals(CrossAppAlertMode.BLOCK, CrossAppAlertPolicyStore(persistence).mode(CrossAppApps.NAV))
        // COMMS is the destinationApp of these events, and setting a mode for it must throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { store.setMode(CrossAppApps.COMMS, CrossAppAlertMode.MUTE) }
    }

    @Test
    fun criticalOverrideReachesOnlyVerifiedRedSosAndNeverBlockedSources() {
        // With the in-memory persistence no mode is stored for any app until this test sets one.
        val store = CrossAppAlertPolicyStore(MemoryPersistence())
        val redSos = accepted(sosInput(CrossAppSosSeverity.RED))
        val amberSos = accepted(sosInput(CrossAppSosSeverity.AMBER))
        // Under SILENT the red SOS gets (true, true, false) until the override is switched on.
        // After that the third flag comes back and criticalOverrideApplied is set.
        store.setMode(CrossAppApps.EVAC, CrossAppAlertMode.SILENT)

        assertEquals(CrossAppAlertDecision(true, true, false), store.decision(redSos))
        store.setCriticalOverride(true)
        assertEquals(CrossAppAlertDecision(true, true, true, criticalOverrideApplied = true), store.decision(redSos))
        // An AMBER SOS from the same verified source keeps the SILENT decision even with the
        // override on.
        assertEquals(CrossAppAlertDecision(true, true, false), store.decision(amberSos))

        // A Nav payload claiming RED carries no bridge signature, so it gets no override.
        store.setMode(CrossAppApps.NAV, CrossAppAlertMode.MUTE)
        assertEquals(CrossAppAlertDecision(true, false, false), store.decision(navEvent(mapOf("sos_severity" to "RED"))))

        // BLOCK outranks the override: a blocked source gets nothing, even for a verified red SOS.
        store.setMode(CrossAppApps.EVAC, CrossAppAlertMode.BLOCK)
        assertEquals(CrossAppAlertDecision(false, false, false), store.decision(redSos))
    }

    @Test
    fun sosIntakeAcceptsOnlySignedSosFromTheRightPackage() {
        val input = sosInput(CrossAppSosSeverity.RED)
        // A red SOS from EVAC with a matching verified identity is accepted as CRITICAL and owned
        // by SISTER_APP_SOS, while AMBER maps to HIGH.
        val event = accepted(input)
        assertEquals(CrossAppPriority.CRITICAL, event.priority)
        assertEquals(CrossAppCanonicalOwner.SISTER_APP_SOS, event.canonicalOwner)
        assertTrue(CrossAppSosPresentation.isVerifiedCritical(event))
        assertEquals(CrossAppPriority.HIGH, accepted(sosInput(CrossAppSosSeverity.AMBER)).priority)

        // This validates against evacIdentity unless another identity is passed. It casts to
        // Rejected, so an accepted input fails the test with a ClassCastException.
        fun rejected(input: StructuredSosInput, identity: VerifiedCrossAppSourceIdentity = evacIdentity) =
            (CrossAppSosIntake.validate(input, identity) as CrossAppSosIntakeResult.Rejected).code
        // Each case changes exactly one thing from the accepted input or identity, so each code
        // covers a single check: signature, package, claimed source, source app, event type, and
        // an update time before creation.
        assertEquals("SIGNATURE_NOT_VERIFIED", rejected(input, evacIdentity.copy(signatureVerified = false)))
        assertEquals("PACKAGE_IDENTITY_MISMATCH", rejected(input, evacIdentity.copy(packageName = "com.example.fake")))
        assertEquals("SOURCE_IDENTITY_MISMATCH", rejected(input, evacIdentity.copy(sourceApp = CrossAppApps.SURVIVAL)))
        assertEquals("UNSUPPORTED_SOURCE", rejected(input.copy(sourceApp = CrossAppApps.NAV)))
        assertEquals("SOS_ONLY", rejected(input.copy(eventType = "waypoint")))
        assertEquals("INVALID_TIMESTAMPS", rejected(input.copy(updatedAtEpochMs = input.createdAtEpochMs - 1)))
    }

    @Test
    fun notificationTextHidesDetailsUnlessPreviewIsAllowed() {
        val hidden = navEvent(mapOf("command" to "ON_ME"), type = "command")
            .copy(commandId = "ON_ME", senderDisplayName = "Echo", safePreview = null)
        val shown = CrossAppNotificationPolicy.presentation(hidden.copy(previewAllowed = true, safePreview = "Regroup at the gate"))
        val closed = CrossAppNotificationPolicy.presentation(hidden)

        assertEquals("REQUEST TO ME", closed.title)
        assertFalse(closed.exposeSensitiveDetails)
        assertFalse(closed.body.contains("Echo"))
        assertEquals("Regroup at the gate", shown.body)
        assertEquals("Alert from Echo", CrossAppNotificationPolicy.presentation(hidden.copy(previewAllowed = true)).body)
    }

    /**
     * This identity matches the SOS input: the EVAC app, its package constant, a key reference and
     * a verified signature. The rejection cases copy it with one field changed.
     */
    private val evacIdentity = VerifiedCrossAppSourceIdentity(CrossAppApps.EVAC, CrossAppApps.EVAC_PACKAGE, "evac-key-1", true)

    /**
     * This is a valid base: updatedAt 2000 follows createdAt 1000, so lowering updatedAt to 999 is
     * enough to reach INVALID_TIMESTAMPS.
     */
    private fun sosInput(severity: CrossAppSosSeverity) = StructuredSosInput(
        canonicalEventId = "evac:sos:${severity.name.lowercase()}",
        sourceApp = CrossAppApps.EVAC,
        sourceEventRef = "evac-event-7",
        sourceIdentityRef = "evac-node-3",
        eventType = "sos",
        severity = severity,
        reasonCode = CrossAppSosReasonCode.INJURED,
        createdAtEpochMs = 1_000L,
        updatedAtEpochMs = 2_000L,
        eventRevision = 1,
        lifecycle = CrossAppSosLifecycle.ACTIVE,
    )

    /**
     * Casts to Accepted, so a rejection fails the calling test right away.
     */
    private fun accepted(input: StructuredSosInput): CrossAppEvent =
        (CrossAppSosIntake.validate(input, evacIdentity) as CrossAppSosIntakeResult.Accepted).event

    /**
     * Builds a NAV-to-COMMS event that carries no intake-verified identity. The type defaults to
     * sos, so a RED severity in the payload can be tried as an unverified SOS.
     */
    private fun navEvent(payload: Map<String, String>, type: String = "sos") = CrossAppEvent(
        eventId = "nav-$type-1",
        sourceApp = CrossAppApps.NAV,
        destinationApp = CrossAppApps.COMMS,
        eventType = type,
        createdAtEpochMs = 1_000L,
        actionPayload = payload,
    )

    /**
     * Backed by a map, so readMode returns null for any app that was never written, and the
     * override starts false.
     */
    private class MemoryPersistence : CrossAppAlertPolicyPersistence {
        private val modes = mutableMapOf<String, CrossAppAlertMode>()
        private var override = false
        override fun readMode(sourceApp: String) = modes[sourceApp]
        override fun writeMode(sourceApp: String, mode: CrossAppAlertMode) { modes[sourceApp] = mode }
        override fun readCriticalOverride() = override
        override fun writeCriticalOverride(enabled: Boolean) { override = enabled }
    }
}
