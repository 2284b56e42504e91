/*
 * Holds the UI state for enrolling a privacy gesture: the count of accepted samples, whether
 * authentication is ready, the credential type, and the save progress and error.
 */
package com.evterio.comm.feature.settings

import com.evterio.comm.domain.model.LockCredentialType

data class PrivacyGestureEnrollmentState(
    val acceptedSamples: Int = 0,
    val readyForAuthentication: Boolean = false,
    val credentialType: LockCredentialType = LockCredentialType.Pin,
    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
)
