package com.evterio.comm.feature.people

import com.evterio.comm.core.navigation.GlobalErrorBus
import com.evterio.comm.core.navigation.UserMessageSanitizer
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.repository.RemoteResult
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Resolves the contact's number through its remote user id and publishes it as the
 * call target. A contact without a remote account, or a failed lookup, is reported
 * through the view model's message instead.
 */
suspend fun callContact(viewModel: PeopleViewModel, contact: InRangeContact) {
    // Without a remote user id there is nothing to resolve; only the view model's message reports
    // it, not the error bus.
    val token = contact.remoteUserId
    if (token == null) {
        viewModel.message.value = "This contact is not connected to an AnonIncog account"
        return
    }
    when (val resolved = viewModel.calls.resolveContactNumber(token)) {
        is RemoteResult.Success -> {
            @Suppress("UNCHECKED_CAST")
            (viewModel.callTarget as MutableStateFlow<String?>).value = resolved.value
        }
        is RemoteResult.Failure -> {
            // Sanitized once so the view model and the error bus show the same text.
            val message = UserMessageSanitizer.sanitize(resolved.message)
            viewModel.message.value = message
            GlobalErrorBus.show(message)
        }
    }
}
