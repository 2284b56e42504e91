/*
 * Idle is never produced by PairingRequestSubmissionPolicy. Success holds the remote request id
 * and Error holds the failure message.
 */
package com.evterio.comm.domain.policy

/** State of a pairing request submission. */
sealed interface PairingRequestSubmissionState {
    data object Idle : PairingRequestSubmissionState
    data object Loading : PairingRequestSubmissionState
    data class Success(val requestId: String) : PairingRequestSubmissionState
    data class Error(val message: String) : PairingRequestSubmissionState
}
