package com.evterio.comm.feature.people

import com.evterio.comm.core.navigation.GlobalErrorBus
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.repository.RemoteResult

/**
 * Sends a pairing request to [contact] by its trimmed callsign and syncs people once
 * it has been sent. A contact without a callsign is reported instead.
 */
suspend fun requestPairing(viewModel: PeopleViewModel, contact: InRangeContact) {
    // Trimmed before the blank check, so a whitespace-only callsign counts as missing and the
    // request is sent without padding.
    val callsign = contact.callsign.trim()
    if (callsign.isBlank()) {
        val message = "This contact does not have a username yet"
        viewModel.message.value = message
        GlobalErrorBus.show(message)
        return
    }
    when (val result = viewModel.identityPairing.requestByCallsign(callsign)) {
        is RemoteResult.Success -> {
            val message = "Request sent"
            viewModel.message.value = message
            // Sync runs only after a successful send, before the confirmation is shown.
            viewModel.repo.sync()
            GlobalErrorBus.show(message)
        }
        is RemoteResult.Failure -> {
            val message = with(viewModel) { result.message.userFriendly() }
            viewModel.message.value = message
            GlobalErrorBus.show(message)
        }
    }
}
