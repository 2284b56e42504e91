/*
 * Moves a pairing submission into Loading, then maps the remote result to Success or Error.
 */
package com.evterio.comm.domain.policy

import com.evterio.comm.domain.repository.RemoteResult

object PairingRequestSubmissionPolicy {
    /**
     * Both branches give Loading; a state that is already Loading is returned unchanged.
     */
    fun begin(current: PairingRequestSubmissionState): PairingRequestSubmissionState =
        if (current == PairingRequestSubmissionState.Loading) current
        else PairingRequestSubmissionState.Loading

    fun complete(result: RemoteResult<String>): PairingRequestSubmissionState = when (result) {
        is RemoteResult.Success -> PairingRequestSubmissionState.Success(result.value)
        is RemoteResult.Failure -> PairingRequestSubmissionState.Error(result.message)
    }
}
