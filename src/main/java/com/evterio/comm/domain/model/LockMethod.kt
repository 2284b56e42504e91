/*
 * Defines the selectable app lock options, each tied to a credential kind.
 */
package com.evterio.comm.domain.model

enum class LockMethod(
    val label: String,
    val credentialType: LockCredentialType,
    val usesBiometric: Boolean,
) {
    /**
     * Each entry pairs a display label with its credential type; the two biometric entries reuse
     * the PIN or pattern credential and only set usesBiometric.
     */
    Pin("PIN", LockCredentialType.Pin, false),
    Pattern("Pattern", LockCredentialType.Pattern, false),
    BiometricPin("Biometric + PIN", LockCredentialType.Pin, true),
    BiometricPattern("Biometric + Pattern", LockCredentialType.Pattern, true),
}
