/*
 * Runs the QR pairing flow as a state machine published through state. A scan moves Scanning to
 * Confirming or Invalid, and confirm moves Confirming to Sending. The launched job then moves
 * through Waiting and ends in Connected, Invalid or Sent. The codec checks scanned text against
 * the signed-in remote user id before anything is sent. After the request is created, the job
 * polls repository sync, contacts and requests until the peer is trusted or the attempts run out.
 * resume cancels that job, clears the last scan and returns to Scanning.
 */
package com.evterio.comm.feature.people

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evterio.comm.core.pairing.PairingPayloadCodec
import com.evterio.comm.core.security.ExternalActivityGuard
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.model.PairingPayloadValidation
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.domain.repository.RemoteResult

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class ScanQrViewModel @Inject constructor(
    private val people: PeopleRepository,
    private val codec: PairingPayloadCodec,
    private val auth: SupabaseAuthManager,
    private val externalActivityGuard: ExternalActivityGuard
) : ViewModel() {
    /**
     * Only this class writes the state; the UI reads the read-only view below.
     */
    private val _state = MutableStateFlow<ScanResultState>(ScanResultState.Scanning)
    val state = _state.asStateFlow()
    /**
     * Holds the last accepted scan text, so an equal value is ignored until resume resets this to
     * null.
     */
    private var lastValue: String? = null
    /**
     * Kept so that resume can cancel a send or a poll that is still running.
     */
    private var pairingJob: Job? = null

    fun beginPermissionHandoff() = externalActivityGuard.begin(60_000)
    fun completePermissionHandoff() = externalActivityGuard.complete()

    fun scanned(value: String) {
        // Scans are accepted only while Scanning, so camera frames that arrive after a result is
        // shown cannot replace it.
        if (_state.value != ScanResultState.Scanning || value == lastValue) return
        lastValue = value
        val owner = auth.remoteUserId()
        // Each validation outcome maps to one state. Confirming keeps the raw scanned text because
        // confirm later sends it unchanged.
        _state.value = when (val result = codec.validate(value, owner)) {
            is PairingPayloadValidation.Valid -> ScanResultState.Confirming(
                payload = value,
                remoteUserId = result.payload.remoteUserId,
                displayName = result.payload.displayName,
                callsign = result.payload.callsign
            )
            is PairingPayloadValidation.Invalid -> ScanResultState.Invalid(result.message)
            PairingPayloadValidation.LegacyLocalOnly -> ScanResultState.Invalid(
                "This QR is from an older app version. Update ANONINCOG COMMS on that phone and refresh its QR."
            )
        }
    }

    fun confirm() {
        // Acts only from Confirming. A second tap finds Sending and returns, so each confirmation
        // sends one request.
        val confirming = _state.value as? ScanResultState.Confirming ?: return
        _state.value = ScanResultState.Sending("Creating the secure pairing request…")
        pairingJob = viewModelScope.launch {
            val result = people.sendPairing(confirming.payload)
            if (result is RemoteResult.Failure) {
                _state.value = ScanResultState.Invalid(result.message)
                return@launch
            }
            // Here the result is not a Failure, and its value is the request id that is shown to
            // the user and matched while polling.
            waitForAcceptance(confirming.remoteUserId, (result as RemoteResult.Success).value)
        }
    }

    /**
     * Polls up to POLL_ATTEMPTS times, 2 s apart, which is about 60 × 2 s = 120 s plus the time
     * that sync and the reads take. Each round reads the current snapshot of contacts and requests
     * through first().
     */
    private suspend fun waitForAcceptance(remoteUserId: String, requestId: String) {
        _state.value = ScanResultState.Waiting(
            "Request ${requestId.take(8)} sent. Open People → Requests on the other phone and accept it."
        )

        repeat(POLL_ATTEMPTS) { attempt ->
            val syncResult = people.sync()
            val contacts = people.contacts().first()
            val requests = people.requests().first()

            // A trusted contact for the peer is the success condition. It is checked before the
            // request, so the loop ends as soon as sync delivers that contact.
            val pairedContact = contacts.firstOrNull {
                it.remoteUserId == remoteUserId && it.trustStatus == TrustStatus.Trusted
            }
            if (pairedContact != null) {
                _state.value = ScanResultState.Connected(
                    "Paired with ${pairedContact.displayName}. You can now open the chat from People."
                )
                return
            }

            // The request must match both id and peer. An accepted request only updates the
            // message, and polling continues.
            val acceptedRequest = requests.firstOrNull {
                it.id == requestId && it.remoteUserId == remoteUserId && it.status == TrustStatus.Trusted
            }
            // Sync failures are shown only on attempts 4, 9, 14 and so on, which is every fifth
            // round. A failure never stops polling.
            if (acceptedRequest != null) {
                // Accepted remotely, but the trusted contact has not synced yet.
                _state.value = ScanResultState.Waiting("Accepted on the other phone. Finishing contact and chat synchronization…")
            } else if (syncResult is RemoteResult.Failure && attempt % 5 == 4) {
                _state.value = ScanResultState.Waiting(
                    "Request ${requestId.take(8)} is pending. Sync retry: ${syncResult.message}"
                )
            }

            // The delay follows every round, including the last one before Sent.
            delay(POLL_INTERVAL_MS)
        }

        // Reached only when no round found a trusted contact. Sent leaves the request open for a
        // manual retry.
        _state.value = ScanResultState.Sent(
            "Request ${requestId.take(8)} is still pending. Open People → Requests on the other phone, accept it, then tap Retry on both phones."
        )
    }

    /**
     * Cancelling a confirmation is the same as a full reset.
     */
    fun cancelConfirmation() { resume() }
    /**
     * Only replaces Scanning, so a reported error cannot overwrite a pending confirmation or a
     * pairing in progress.
     */
    fun invalid(message: String) { if (_state.value == ScanResultState.Scanning) _state.value = ScanResultState.Invalid(message) }
    /**
     * Cancelling the job stops the coroutine at its next suspension point, such as sync or delay.
     */
    fun resume() { pairingJob?.cancel(); pairingJob = null; lastValue = null; _state.value = ScanResultState.Scanning }

    companion object {
        private const val POLL_INTERVAL_MS = 2_000L
        private const val POLL_ATTEMPTS = 60
    }
}
