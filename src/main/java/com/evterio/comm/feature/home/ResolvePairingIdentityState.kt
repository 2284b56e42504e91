/*
 * Chooses the pairing screen state from the identity, the backend status and the QR text. The
 * branches are checked in order, so the earliest unmet setup step decides the state.
 */
package com.evterio.comm.feature.home

import com.evterio.comm.core.navigation.UserMessageSanitizer
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.repository.BackendStatus

internal fun resolvePairingIdentityState(
    item: LocalIdentity?,
    status: BackendStatus,
    qrContent: String,
): PairingIdentityState = when {
    !status.configured ->
        PairingIdentityState.Error(UserMessageSanitizer.sanitize(status.lastError ?: "Connection setup is incomplete"))
    // A lastError only turns into an Error while unauthenticated; once configured and
    // authenticated, it is ignored.
    status.lastError != null && !status.authenticated ->
        PairingIdentityState.Error(UserMessageSanitizer.sanitize(status.lastError))
    !status.authenticated ->
        PairingIdentityState.Connecting
    item == null || !status.profileSynced ->
        PairingIdentityState.SynchronizingProfile
    !status.deviceRegistered ->
        PairingIdentityState.RegisteringDevice
    // The null check above smart-casts item, so this access is safe. For example, configured,
    // authenticated, synced and registered with a key but a blank QR gives GeneratingQr.
    item.publicIdentityKey.isBlank() ->
        PairingIdentityState.Error("Secure device key is unavailable")
    qrContent.isBlank() ->
        PairingIdentityState.GeneratingQr
    else ->
        PairingIdentityState.Ready
}
