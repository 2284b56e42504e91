/*
 * Saves a new callsign in three steps: normalize and validate it locally, ask the backend whether
 * it is free, then update it. Every outcome goes to usernameAvailability, and actionError is only
 * cleared.
 */
package com.evterio.comm.feature.home

import com.evterio.comm.core.identity.CallsignRules
import com.evterio.comm.core.navigation.UserMessageSanitizer
import com.evterio.comm.domain.repository.RemoteResult

internal suspend fun IdentityViewModel.performCallsignUpdate(
    value: String,
    done: () -> Unit,
) {
    val callsign = CallsignRules.normalize(value)
    CallsignRules.validationError(callsign)?.let { error ->
        usernameAvailability.value = error
        return
    }
    // saving is set before the network calls, and every return path after this resets it.
    saving.value = true
    actionError.value = null
    when (val availability = identityRemote.callsignAvailable(callsign)) {
        is RemoteResult.Failure -> {
            usernameAvailability.value = UserMessageSanitizer.sanitize(availability.message)
            saving.value = false
            return
        }
        is RemoteResult.Success -> {
            // An unavailable callsign is still accepted when it is the user's own current one.
            if (!availability.value &&
                callsign != CallsignRules.normalize(identity.value?.remoteCallsign.orEmpty())
            ) {
                usernameAvailability.value = "Username already taken"
                saving.value = false
                return
            }
        }
    }
    when (val result = identityRemote.updateCallsign(callsign)) {
        is RemoteResult.Failure -> {
            usernameAvailability.value = UserMessageSanitizer.sanitize(result.message)
            saving.value = false
            return
        }
        is RemoteResult.Success -> {
            // The callsign stored locally is the one the server returned, not the input.
            manager.updateRemoteCallsign(result.value)
            actionError.value = null
            usernameAvailability.value = "Current username"
            refreshQr()
            done()
        }
    }
    saving.value = false
}
