package com.evterio.comm.feature.people

import com.evterio.comm.core.navigation.GlobalErrorBus
import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.policy.PairingRequestSubmissionPolicy
import com.evterio.comm.domain.policy.PairingRequestSubmissionState
import com.evterio.comm.domain.repository.RemoteResult

/**
 * Sends the confirmed pairing request.
 *
 * A code request first repairs the pairing prerequisites; if the send then fails with a
 * readiness failure, the prerequisites are repaired once more and the request retried.
 * A callsign request is refused while [PairingCodePolicy] reports a blocking reason.
 * The final result always settles the request state.
 */
internal suspend fun confirmPairing(viewModel: PeopleViewModel, target: PersonConfirmation) {
        val result =
                if (target.source == "code") {
                        // Repair runs before every code send; if it fails, nothing is sent and the
                        // request state is settled to an error here.
                        if (!viewModel.repairPairingPrerequisites()) {
                                val message =
                                        "Could not secure this device for pairing. Reconnect and retry."
                                viewModel.requestState.value =
                                        PairingRequestSubmissionState.Error(message)
                                viewModel.message.value = message
                                GlobalErrorBus.show(message)
                                return
                        }
                        viewModel.repo.requestByPairingCode(target.value)
                } else {
                        // A callsign request is checked against the current backend status instead
                        // of repaired; a blocking reason becomes a PAIRING_NOT_READY failure
                        // settled through the same policy.
                        PairingCodePolicy.blockingReason(viewModel.backendStatus.value)?.let { reason ->
                                val result = RemoteResult.Failure("PAIRING_NOT_READY", reason, true)
                                viewModel.requestState.value =
                                        PairingRequestSubmissionPolicy.complete(result)
                                viewModel.message.value = reason
                                GlobalErrorBus.show(reason)
                                return
                        }
                        viewModel.repo.requestByCallsign(target.value)
                }
        // Readiness failure on the code path: repair the prerequisites once, then retry.
        val finalResult =
                if (target.source == "code" &&
                                result is RemoteResult.Failure &&
                                result.code in PeopleViewModel.PAIRING_READINESS_FAILURES &&
                                viewModel.repairPairingPrerequisites()
                ) {
                        // The && stops before repair unless the first send failed for readiness;
                        // this second send's result is final, with no further retry.
                        viewModel.repo.requestByPairingCode(target.value)
                } else result
        // Always settle the request state with the final result.
        viewModel.requestState.value = PairingRequestSubmissionPolicy.complete(finalResult)
        when (finalResult) {
                is RemoteResult.Success -> {
                        viewModel.message.value = "Request sent"
                        // The confirmation is cleared only on success, so it stays set after a
                        // failure for another attempt.
                        viewModel.confirmation.value = null
                        viewModel.repo.sync()
                        GlobalErrorBus.show("Request sent")
                }
                is RemoteResult.Failure -> {
                        val msg = viewModel.pairingFailureMessage(finalResult)
                        viewModel.message.value = msg
                        GlobalErrorBus.show(msg)
                }
        }
}
