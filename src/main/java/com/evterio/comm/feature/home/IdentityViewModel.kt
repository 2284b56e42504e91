/*
 * Backs the home identity and pairing screen: it turns the local identity and backend status into
 * state flows, builds a time-limited pairing QR payload and a short pairing code from them, and
 * runs profile, username, phone and about edits against the backend. A one-second ticker in init
 * keeps clock current, and clock drives QR renewal, short-code expiry and both countdowns. A
 * second collector hides any revealed secret whenever the authenticated, profile-synced or
 * device-registered flag changes. The QR and the short code reach the UI only after a PIN check
 * through qrDisclosure and codeDisclosure. Failures are reported through the shared actionError
 * flow, and several edits use saving to refuse a second save while one is running.
 */
package com.evterio.comm.feature.home

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.identity.CallsignRules
import com.evterio.comm.core.navigation.UserMessageSanitizer
import com.evterio.comm.core.pairing.PairingPayloadCodec
import com.evterio.comm.core.profile.ProfilePhotoStore
import com.evterio.comm.core.security.ExternalActivityGuard
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.model.LockCredentialType
import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.policy.QrGenerationPolicy
import com.evterio.comm.domain.repository.BackendStatus
import com.evterio.comm.domain.repository.CallRemoteDataSource
import com.evterio.comm.domain.repository.IdentityPairingRemoteDataSource
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.domain.repository.ShortPairingCode
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import javax.inject.Inject
import kotlin.collections.setOf

private val trustedOwnerEmails = setOf(
    "owner.one@mail.example",
    "owner.two@mail.example",
    "owner.three@mail.example",
    "owner.four@mail.example",
)

/**
 * The manager and identityRemote members are internal so that the performCallsignUpdate extension
 * can reach them.
 */
@HiltViewModel
class IdentityViewModel @Inject constructor(
    internal val manager: LocalIdentityManager,
    private val codec: PairingPayloadCodec,
    internal val identityRemote: IdentityPairingRemoteDataSource,
    internal val backend: RemoteMessagingRepository,
    internal val auth: SupabaseAuthManager,
    private val client: SupabaseClient,
    private val profilePhoto: ProfilePhotoStore,
    private val externalActivityGuard: ExternalActivityGuard,
    private val calls: CallRemoteDataSource,
    private val passcodeStore: SecurePasscodeStore,
) : ViewModel() {
    companion object {
        /**
         * refreshAccount reads its tier from the entitlement row whose app key matches this value.
         */
        private const val COMMS_APP_KEY = "ir_comm"
        /**
         * When createShortCode fails with one of these codes, generateCode repairs readiness and
         * tries once more; pairingFailureMessage gives each of these codes its own text.
         */
        private val PAIRING_READINESS_FAILURES = setOf(
            "PAIRING_DEVICE_REQUIRED",
            "PAIRING_PROFILE_REQUIRED",
            "AUTH_REQUIRED",
            "SESSION_EXPIRED",
        )
    }

    // Both upstream flows stay shared while collected and for 5 seconds after the last collector
    // leaves, so a quick screen rotation does not restart them; identity starts as null.
    val identity = manager.identity.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val backendStatus = backend.status.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), BackendStatus())
    // Issue time of the current QR in milliseconds; 0 means no QR has been issued, which makes
    // qrPayload empty and expiresInSeconds 0.
    private val issuedAt = MutableStateFlow(0L)
    // The ticker in init rewrites this every second, and every countdown combines with it.
    private val clock = MutableStateFlow(System.currentTimeMillis())
    // Holds the last code returned by createShortCode; the ticker sets it to null once expiresAt
    // is reached.
    val shortCode = MutableStateFlow<ShortPairingCode?>(null)
    // Error text shared by all actions; most failures write it and the next success clears it.
    val actionError = MutableStateFlow<String?>(null)
    // rename, updateAbout and updatePhonePreferences return at once while this is true.
    val saving = MutableStateFlow(false)
    val manualRefreshing = MutableStateFlow(false)
    // Debounce job started by checkUsername; a new check or clearUsernameFeedback cancels it.
    private var usernameCheckJob: Job? = null
    val usernameAvailability = MutableStateFlow<String?>(null)
    val checkingUsername = MutableStateFlow(false)
    val generatingCode = MutableStateFlow(false)
    val accountEmail = MutableStateFlow("")
    val premiumTier = MutableStateFlow("free")
    val multiDeviceEnabled = MutableStateFlow(false)
    val syncWallpaper = MutableStateFlow(false)
    val photoPath = profilePhoto.path
    val callPhone = MutableStateFlow("")
    val shareCallPhone = MutableStateFlow(false)
    val discoverableByPhone = MutableStateFlow(false)
    val about = MutableStateFlow("Hey, I'm using AnonIncog Comms")
    // The QR and the short code each have their own PIN-gated reveal state.
    val qrDisclosure = MutableStateFlow(QrDisclosureState())
    val codeDisclosure = MutableStateFlow(QrDisclosureState())

    // The payload is empty when the policy refuses, when no QR has been issued, or once 600 000 ms
    // have passed. For example, a QR issued at 1 000 000 with the clock at 1 600 000 gives an
    // empty payload. Otherwise the codec encodes the identity, the remote user id (empty if
    // absent) and the issue time.
    val qrPayload = combine(identity, backendStatus, issuedAt, clock) { current, status, generated, seconds ->
        if (!QrGenerationPolicy.canGenerate(current, status) || generated == 0L ||
            seconds >= generated + 600_000L
        ) "" else current?.let {
            codec.generate(
                it,
                status.remoteUserId.orEmpty(),
                generated,
            )
        }.orEmpty()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")
    // The payload reaches the UI only after the QR PIN has been verified.
    val visibleQrPayload = combine(qrPayload, qrDisclosure) { payload, disclosure ->
        if (disclosure.revealed) payload else ""
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")
    // Whole seconds left in the 10-minute window, rounded down and never negative. A QR issued at
    // 1 000 000 with now at 1 000 500 gives 599 000 ms, which is 599 seconds.
    val expiresInSeconds = combine(issuedAt, clock) { generated, now ->
        if (generated == 0L) 0L
        else ((generated + 600_000L - now) / 1_000L).coerceAtLeast(0L)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)
    // Stays null until codeDisclosure is revealed, even when a code exists.
    val visibleShortCode = combine(shortCode, codeDisclosure) { code, disclosure ->
        code.takeIf { disclosure.revealed }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val codeExpiresInSeconds = combine(shortCode, clock) { code, now ->
        code?.let { PairingCodePolicy.secondsRemaining(it.expiresAt, now) } ?: 0L
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)
    // Reason from PairingCodePolicy why a code cannot be created; the waiting text is shown until
    // the first status has been mapped.
    val pairingCodeBlocker = backendStatus.map { status ->
        PairingCodePolicy.blockingReason(status)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "Waiting for authentication")

    // The state is Ready only when an identity exists, the backend is authenticated and
    // QrGenerationPolicy allows a QR; every other case, including the initial value, reads as
    // Connecting.
    internal val state = combine(identity, backendStatus, qrPayload) { current, status, _ ->
        when {
            current == null -> PairingIdentityState.Connecting
            !status.authenticated -> PairingIdentityState.Connecting
            !QrGenerationPolicy.canGenerate(current, status) -> PairingIdentityState.Connecting
            else -> PairingIdentityState.Ready
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PairingIdentityState.Connecting)

    init {
        // The local identity is created or loaded before anything reads it. The backend is
        // reconnected only when one of the three readiness flags is false. Each of the four
        // profile loads then starts in its own coroutine.
        viewModelScope.launch {
            manager.getOrCreate()
            val initial = backend.status.first()
            if (!initial.authenticated || !initial.profileSynced || !initial.deviceRegistered) backend.reconnectBackend()
            refreshAccount()
            refreshCallPreferences()
            refreshPhoneDiscovery()
            refreshAbout()
        }
        viewModelScope.launch {
            // Fires only when one of the three readiness flags changes. Each change hides the QR
            // and the code, drops stale username feedback, and renews the QR if the policy says it
            // is due.
            backendStatus.map { Triple(it.authenticated, it.profileSynced, it.deviceRegistered) }
                .distinctUntilChanged()
                .collect {
                    clearUsernameFeedback()
                    concealQr()
                    if (QrGenerationPolicy.shouldRegenerate(
                            identity.value,
                            backendStatus.value,
                            issuedAt.value,
                            clock.value,
                        )
                    ) {
                        refreshQr()
                    }
                }
        }
        // Ticks once a second: renews the QR when due and drops an expired short code.
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled along with the ViewModel.
            while (true) {
                clock.value = System.currentTimeMillis()
                if (QrGenerationPolicy.shouldRegenerate(
                        identity.value,
                        backendStatus.value,
                        issuedAt.value,
                        clock.value,
                    )
                ) {
                    refreshQr()
                }
                // A code that expires on this tick is removed and its disclosure reset, so the
                // next reveal needs the PIN again and then asks for a new code.
                shortCode.value?.let { if (it.expiresAt <= clock.value) {
                    shortCode.value = null
                    concealCode()
                }}
                delay(1_000L)
            }
        }
    }

    // Both secrets are always hidden first. A new issuedAt is set only when the policy allows;
    // this restarts the 10-minute window and changes the encoded payload. Otherwise the old
    // issuedAt stays, so an expired QR stays empty.
    fun refreshQr() {
        concealPairingSecrets()
        if (QrGenerationPolicy.canGenerate(identity.value, backendStatus.value)) {
            issuedAt.value = System.currentTimeMillis()
            actionError.value = null
        }
    }

    fun regenerate() = refreshQr()
    fun clearActionError() {
        actionError.value = null
    }

    // Cancelling the pending check stops a late result from overwriting the cleared availability
    // text.
    fun clearUsernameFeedback() {
        usernameCheckJob?.cancel()
        checkingUsername.value = false
        usernameAvailability.value = null
    }

    fun requestQrReveal() = requestReveal(qrDisclosure)

    /** Opens the PIN prompt of [disclosure] (the QR's or the short code's), both hidden first. */
    private fun requestReveal(disclosure: MutableStateFlow<QrDisclosureState>) {
        // Hiding both secrets first means at most one of them is revealed or prompted at a time.
        concealPairingSecrets()
        viewModelScope.launch {
            // Any exception from the store counts as no PIN. Only a PIN credential opens the
            // prompt; another lock type gets the error text.
            val hasPin = runCatching {
                passcodeStore.hasCredential() &&
                    passcodeStore.currentType() == LockCredentialType.Pin
            }.getOrDefault(false)
            disclosure.value = if (hasPin) {
                QrDisclosureState(promptVisible = true)
            } else {
                QrDisclosureState(
                    error = "A six-digit AnonIncog PIN must be configured before " +
                        "the pairing QR can be shown.",
                )
            }
        }
    }

    fun verifyQrPin(code: String) {
        val current = qrDisclosure.value
        // Input is ignored unless the prompt is open, no check is in flight and exactly six
        // characters were entered.
        if (!current.promptVisible || current.submitting || code.length != 6) return
        // submitting blocks a second submission until the coroutine writes the next state.
        qrDisclosure.value = current.copy(submitting = true, error = null)
        viewModelScope.launch {
            val verified = runCatching {
                passcodeStore.hasCredential() &&
                    passcodeStore.currentType() == LockCredentialType.Pin &&
                    passcodeStore.verifyPin(code)
            }.getOrDefault(false)
            // A correct PIN reveals the QR only when a payload exists. A correct PIN without a
            // payload still adds a failure and keeps the prompt open. The failure count comes from
            // the state read before launch.
            qrDisclosure.value = if (verified && qrPayload.value.isNotBlank()) {
                QrDisclosureState(revealed = true)
            } else if (verified) {
                QrDisclosureState(
                    promptVisible = true,
                    failures = current.failures + 1,
                    error = "Pairing identity is not ready yet.",
                )
            } else {
                QrDisclosureState(
                    promptVisible = true,
                    failures = current.failures + 1,
                    error = "Incorrect PIN.",
                )
            }
        }
    }

    fun concealQr() {
        qrDisclosure.value = QrDisclosureState()
    }

    fun dismissQrPinPrompt() {
        concealPairingSecrets()
    }

    fun requestCodeReveal() = requestReveal(codeDisclosure)

    fun verifyCodePin(code: String) {
        val current = codeDisclosure.value
        // Uses the same gate as verifyQrPin.
        if (!current.promptVisible || current.submitting || code.length != 6) return
        codeDisclosure.value = current.copy(submitting = true, error = null)
        viewModelScope.launch {
            val verified = runCatching {
                passcodeStore.hasCredential() &&
                    passcodeStore.currentType() == LockCredentialType.Pin &&
                    passcodeStore.verifyPin(code)
            }.getOrDefault(false)
            // After a correct PIN, a code with seconds left is reused. Otherwise generateCode
            // runs, and it goes ahead because the disclosure is already revealed.
            if (verified) {
                codeDisclosure.value = QrDisclosureState(revealed = true)
                shortCode.value?.takeIf {
                    PairingCodePolicy.secondsRemaining(it.expiresAt, clock.value) > 0L
                } ?: generateCode()
            } else {
                codeDisclosure.value = QrDisclosureState(
                    promptVisible = true,
                    failures = current.failures + 1,
                    error = "Incorrect PIN.",
                )
            }
        }
    }

    fun concealCode() {
        codeDisclosure.value = QrDisclosureState()
    }

    fun dismissCodePinPrompt() {
        concealPairingSecrets()
    }

    // Sets both disclosures back to a default QrDisclosureState.
    fun concealPairingSecrets() {
        concealQr()
        concealCode()
    }

    fun generateCode() {
        // A code can only be generated after the PIN check. An unrevealed call opens the code
        // prompt instead, and verifyCodePin calls back here after a correct PIN.
        if (!codeDisclosure.value.revealed) {
            requestCodeReveal()
            return
        }
        // generatingCode stops overlapping requests; the finally block resets it even if the
        // coroutine throws or is cancelled.
        if (generatingCode.value) return
        generatingCode.value = true
        actionError.value = null
        viewModelScope.launch {
            try {
                if (!repairPairingReadiness()) {
                    // A failed repair has often already set a specific message; the generic text
                    // fills in only when it has not.
                    if (actionError.value.isNullOrBlank()) {
                        actionError.value =
                            "Could not secure this device for pairing. Reconnect and retry."
                    }
                    return@launch
                }

                // A readiness failure gets one repair and a single retry. Any other failure, or a
                // failed repair, keeps the first result.
                var result = identityRemote.createShortCode()
                if (result is RemoteResult.Failure &&
                    result.code in PAIRING_READINESS_FAILURES &&
                    repairPairingReadiness()
                ) {
                    result = identityRemote.createShortCode()
                }

                when (result) {
                    is RemoteResult.Success -> {
                        shortCode.value = result.value
                        actionError.value = null
                    }
                    is RemoteResult.Failure -> {
                        actionError.value = pairingFailureMessage(result, generating = true)
                    }
                }
            } finally {
                generatingCode.value = false
            }
        }
    }

    // Registers the device and waits for the backend to be ready, reconnecting once if it is not.
    private suspend fun repairPairingReadiness(): Boolean {
        // A failed registration writes its message to actionError but still goes on to wait for
        // readiness, unless it is not retryable or the network is unavailable.
        val registration = backend.registerDevice()
        if (registration is RemoteResult.Failure) {
            actionError.value = pairingFailureMessage(registration, generating = true)
            if (!registration.retryable || registration.code == "NETWORK_UNAVAILABLE") return false
        }
        // Waits up to 20 s for all three flags to be true at once, then reconnects and waits up to
        // 15 s more, so the worst case is about 35 s plus the two calls.
        if (withTimeoutOrNull(20_000L) {
                backend.status.first { status ->
                    status.authenticated && status.profileSynced && status.deviceRegistered
                }
            } != null
        ) {
            return true
        }

        val reconnect = backend.reconnectBackend()
        if (reconnect is RemoteResult.Failure) {
            actionError.value = pairingFailureMessage(reconnect, generating = true)
            // A reconnect failure that is not retryable ends here; a retryable one still gets the
            // second wait.
            if (!reconnect.retryable) return false
        }
        // Returns true only if the flags become ready within the second wait; a timeout gives
        // false.
        return withTimeoutOrNull(15_000L) {
            backend.status.first { status ->
                status.authenticated && status.profileSynced && status.deviceRegistered
            }
        } != null
    }

    // Known codes get fixed text, and any other code passes the failure's own message through the
    // sanitizer. generating changes only the NETWORK_UNAVAILABLE text, and every call in this
    // class passes true.
    private fun pairingFailureMessage(
        failure: RemoteResult.Failure,
        generating: Boolean = false,
    ): String = when (failure.code) {
        "PAIRING_DEVICE_REQUIRED" -> "Secure device setup needs to be refreshed."
        "PAIRING_PROFILE_REQUIRED" -> "Profile synchronization is still finishing. Reconnect and retry."
        "AUTH_REQUIRED", "SESSION_EXPIRED" -> "Reconnect and retry."
        "PAIRING_CODE_RATE_LIMIT" -> "Too many new pairing codes were created recently. Try again later."
        "NETWORK_UNAVAILABLE" -> if (generating) "Connect to generate a pairing code." else "Connect and try again."
        else -> UserMessageSanitizer.sanitize(failure.message)
    }

    // Returns the launched Job; a call made while saving is true does nothing.
    fun rename(value: String, done: () -> Unit = {}) = viewModelScope.launch {
        if (saving.value) return@launch
        // Runs of whitespace collapse to one space, so "  Red   Fox " becomes "Red Fox"; the
        // 48-character limit applies after this.
        val displayName = value.trim().replace(Regex("\\s+"), " ")
        if (displayName.isBlank()) {
            actionError.value = "Display name cannot be empty"
            return@launch
        }
        if (displayName.length > 48) {
            actionError.value = "Display name must be 48 characters or fewer"
            return@launch
        }
        if (displayName.any { it.isISOControl() }) {
            actionError.value = "Display name contains unsupported characters"
            return@launch
        }
        saving.value = true
        actionError.value = null
        val updated = runCatching {
            // The RPC must return exactly one row whose user id matches the signed-in user and
            // whose name equals the value sent. Anything else throws inside runCatching and is
            // reported as a failure.
            val response = client.postgrest.rpc(
                function = "update_my_anonincog_display_name_v1",
                parameters = buildJsonObject { put("p_display_name", displayName) },
            )
            val row = response.decodeList<CanonicalDisplayNameRow>().singleOrNull()
                ?: throw IllegalStateException("Profile update was not confirmed")
            val expectedRemoteUserId = auth.remoteUserId()
                ?: throw IllegalStateException("Authenticated user unavailable")
            if (row.userId != expectedRemoteUserId || row.displayName != displayName) {
                throw IllegalStateException(
                    "Profile update confirmation did not match this account",
                )
            }
            row
        }
        // The local name comes from the server row. The callsign is updated only when the row has
        // a non-blank one. The QR is then renewed and the backend reconnected.
        updated.onSuccess {
            manager.updateDisplayName(it.displayName)
            it.callsign.takeIf(String::isNotBlank)?.let { callsign -> manager.updateRemoteCallsign(callsign) }
            refreshQr()
            backend.reconnectBackend()
            actionError.value = null
            done()
        }.onFailure {
            actionError.value = UserMessageSanitizer.sanitize(
                it.message ?: "Display name could not be saved",
            )
        }
        saving.value = false
    }

    fun checkUsername(value: String) {
        usernameCheckJob?.cancel()
        // Each call cancels the previous check, so fast typing queries only the last value.
        val normalized = CallsignRules.normalize(value)
        // A local validation error is shown at once, without a network call.
        CallsignRules.validationError(normalized)?.let {
            checkingUsername.value = false
            usernameAvailability.value = it
            return
        }
        // Input that matches the remote callsign, or the local one when no remote exists, shows
        // "Current username" instead of being checked.
        val currentRemoteUsername = identity.value?.remoteCallsign
            ?: identity.value?.callsign
            ?: ""
        if (normalized == CallsignRules.normalize(currentRemoteUsername)) {
            checkingUsername.value = false
            usernameAvailability.value = "Current username"
            return
        }
        checkingUsername.value = true
        usernameAvailability.value = "Checking…"
        usernameCheckJob = viewModelScope.launch {
            // A 350 ms debounce; a cancel during the delay also stops the request.
            delay(350L)
            usernameAvailability.value = when (val result = identityRemote.callsignAvailable(normalized)) {
                is RemoteResult.Success ->
                    if (result.value) "Username available" else "Username already taken"
                is RemoteResult.Failure -> "Couldn’t check username right now"
            }
            checkingUsername.value = false
        }
    }

    // Sends value as given and, after success, stores it trimmed in the local identity, hides
    // secrets and renews the QR.
    fun updateCallsign(value: String, done: () -> Unit = {}) = viewModelScope.launch {
        saving.value = true
        when (val result = identityRemote.updateCallsign(value)) {
            is RemoteResult.Success -> {
                concealPairingSecrets()
                clearUsernameFeedback()
                manager.updateRemoteCallsign(value.trim())
                refreshQr()
                backend.reconnectBackend()
                actionError.value = null
                done()
            }
            is RemoteResult.Failure -> actionError.value =
                UserMessageSanitizer.sanitize(result.message)
        }
        saving.value = false
    }

    // The QR is renewed only when the reconnect succeeds.
    fun retry() {
        actionError.value = null
        viewModelScope.launch {
            when (val result = backend.reconnectBackend()) {
                is RemoteResult.Success -> refreshQr()
                is RemoteResult.Failure -> actionError.value =
                    UserMessageSanitizer.sanitize(result.message)
            }
        }
    }

    fun beginExternalActivity() = externalActivityGuard.begin()
    fun completeExternalActivity() = externalActivityGuard.complete()
    fun savePhoto(uri: Uri) = viewModelScope.launch {
        // A successful save gives a null message, so it also clears any earlier error.
        actionError.value = profilePhoto.save(uri).exceptionOrNull()?.message?.let {
            UserMessageSanitizer.sanitize(it)
        }
    }

    fun signOut() {
        // Both secrets are hidden at once, before the sign-out call finishes.
        concealPairingSecrets()
        viewModelScope.launch { auth.signOut() }
    }

    fun refreshProfileUi() {
        if (manualRefreshing.value) return
        manualRefreshing.value = true
        // The four loads run in parallel, and the wait for all of them is capped at 20 s. A
        // timeout only stops the waiting, because the jobs belong to viewModelScope and keep
        // running. manualRefreshing is cleared in either case.
        viewModelScope.launch {
            try {
                withTimeoutOrNull(20_000L) {
                    listOf(
                        refreshAccount(),
                        refreshCallPreferences(),
                        refreshPhoneDiscovery(),
                        refreshAbout(),
                    ).forEach { it.join() }
                }
            } finally {
                manualRefreshing.value = false
            }
        }
    }

    fun refreshAccount() = viewModelScope.launch {
        // Fields are first reset to signed-out defaults, so a missing session leaves an empty
        // email, the free tier and multi-device off; the email falls back to the phone.
        val user = client.auth.currentSessionOrNull()?.user
        accountEmail.value = user?.email ?: user?.phone ?: ""
        premiumTier.value = "free"
        multiDeviceEnabled.value = false
        syncWallpaper.value = false
        user?.id?.let { id ->
            val email = user.email?.trim()?.lowercase().orEmpty()
            // The tier comes from the row for COMMS_APP_KEY, trimmed and lowercased. A missing
            // row, a blank tier or any error gives "free".
            val fetchedTier = runCatching {
                client.postgrest.rpc("my_app_entitlements_v1").decodeList<MyAppEntitlementRow>()
                    .firstOrNull { it.appKey == COMMS_APP_KEY }?.tier?.trim()?.lowercase()?.ifBlank { "free" } ?: "free"
            }.getOrDefault("free")
            premiumTier.value = if (fetchedTier == "free" && email in trustedOwnerEmails) "owner" else fetchedTier
            runCatching {
                // Reads at most one row for this user; without one, or on error, both flags stay
                // false. Wallpaper sync also needs enabled to be true.
                client.from("comms_multi_device_entitlements").select {
                    filter { eq("user_id", id) }
                    limit(1)
                }.decodeList<MultiDeviceEntitlementRow>().singleOrNull()
            }.getOrNull()?.let {
                multiDeviceEnabled.value = it.enabled
                syncWallpaper.value = it.enabled && it.syncWallpaper
            }
        }
    }

    fun refreshAbout() = viewModelScope.launch {
        runCatching {
            // With no remote user the load returns early. A null or failed result leaves the
            // current about text, which starts as the default greeting.
            val userId = auth.remoteUserId() ?: return@launch
            client.postgrest.rpc(
                "get_contact_anonincog_about_v1",
                buildJsonObject { put("p_contact_user_id", userId) },
            ).decodeList<CanonicalAboutRow>().singleOrNull()?.about
        }.getOrNull()?.let { about.value = it }
    }

    fun updateAbout(value: String, done: () -> Unit = {}) = viewModelScope.launch {
        if (saving.value) return@launch
        // Unlike rename, an empty value is accepted; whitespace collapses before the 139-character
        // check.
        val cleaned = value.trim().replace(Regex("\\s+"), " ")
        if (cleaned.length > 139) {
            actionError.value = "About must be 139 characters or fewer"
            return@launch
        }
        if (cleaned.any { it.isISOControl() }) {
            actionError.value = "About contains unsupported characters"
            return@launch
        }
        saving.value = true
        actionError.value = null
        val updated = runCatching {
            client.postgrest.rpc(
                "update_my_anonincog_about_v1",
                buildJsonObject { put("p_about", cleaned) },
            ).decodeList<CanonicalAboutRow>().singleOrNull()
                ?: throw IllegalStateException("About update was not confirmed")
        }
        updated.onSuccess {
            // The stored text is taken from the returned row, not from the input.
            about.value = it.about
            actionError.value = null
            done()
        }.onFailure {
            actionError.value = UserMessageSanitizer.sanitize(
                it.message ?: "About could not be saved",
            )
        }
        saving.value = false
    }

    fun refreshPhoneDiscovery() = viewModelScope.launch {
        // callPhone is filled only while it is still blank, so a number already loaded by
        // refreshCallPreferences or typed by the user is kept.
        runCatching { client.postgrest.rpc("get_my_phone_discovery_v1").decodeList<PhoneDiscoveryRow>().singleOrNull() }
            .getOrNull()?.let {
                discoverableByPhone.value = it.discoverable
                if (callPhone.value.isBlank()) callPhone.value = it.phoneE164.orEmpty()
            }
    }

    fun updatePhonePreferences(
        phone: String,
        shareForCalls: Boolean,
        discoverable: Boolean,
        done: () -> Unit = {},
    ) = viewModelScope.launch {
        if (saving.value) return@launch
        // Only spaces are removed. The number must then be "+", a non-zero digit and 6 to 14 more
        // digits, so "+1 2345 678" becomes "+12345678" with 8 digits and passes. An empty number
        // is allowed.
        val normalized = phone.trim().replace(" ", "")
        if (normalized.isNotBlank() && !normalized.matches(Regex("^\\+[1-9][0-9]{6,14}$"))) {
            actionError.value = "Use a phone number with +country code, or leave it empty."
            return@launch
        }
        saving.value = true
        actionError.value = null
        // Sharing is forced off when the number is empty. A failure here stops before the
        // discovery RPC and resets saving itself.
        when (val call = calls.updateMyCallPreferences(normalized, shareForCalls && normalized.isNotBlank())) {
            is RemoteResult.Failure -> {
                actionError.value = UserMessageSanitizer.sanitize(call.message)
                saving.value = false
                return@launch
            }
            is RemoteResult.Success -> Unit
        }
        runCatching {
            client.postgrest.rpc(
                "update_my_phone_discovery_v1",
                buildJsonObject {
                    put("p_phone_e164", normalized)
                    // Discoverable is likewise forced off when there is no number.
                    put("p_discoverable", discoverable && normalized.isNotBlank())
                },
            )
        }.onSuccess {
            // The local fields mirror the values sent and change only after the discovery RPC
            // succeeds.
            callPhone.value = normalized
            shareCallPhone.value = shareForCalls && normalized.isNotBlank()
            discoverableByPhone.value = discoverable && normalized.isNotBlank()
            actionError.value = null
            done()
        }.onFailure {
            actionError.value = UserMessageSanitizer.sanitize(
                it.message ?: "Phone privacy settings could not be saved",
            )
        }
        saving.value = false
    }

    fun refreshCallPreferences() = viewModelScope.launch {
        // The result pair holds the phone first and the share flag second.
        when (val result = calls.myCallPreferences()) {
            is RemoteResult.Success -> {
                callPhone.value = result.value.first
                shareCallPhone.value = result.value.second
            }
            is RemoteResult.Failure -> actionError.value = UserMessageSanitizer.sanitize(result.message)
        }
    }

    fun updateCallPreferences(phone: String, share: Boolean) = viewModelScope.launch {
        saving.value = true
        when (val result = calls.updateMyCallPreferences(phone, share)) {
            is RemoteResult.Success -> {
                // The phone is sent as given but stored locally trimmed.
                callPhone.value = phone.trim()
                shareCallPhone.value = share
                actionError.value = null
            }
            is RemoteResult.Failure -> actionError.value = UserMessageSanitizer.sanitize(result.message)
        }
        saving.value = false
    }

}
