/*
 * Backs the people screen. It exposes contacts and pairing requests as state flows, finds people
 * by callsign or pairing code, and confirms pairings. It also generates short pairing codes, acts
 * on incoming requests and contacts, opens direct chats and calls, and loads contacts' about
 * texts. Each action runs in viewModelScope and reports through the shared `message` flow, and
 * most failures also go to GlobalErrorBus. The flags `searching`, `generatingCode` and
 * `requestState` drop repeated taps while work is in flight. A once-per-second clock drives the
 * code countdown and clears expired codes, and `repairPairingPrerequisites` waits for a usable
 * backend before code generation and callsign requests.
 */
package com.evterio.comm.feature.people

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.PairingRequest
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.policy.PairingRequestSubmissionPolicy
import com.evterio.comm.domain.policy.PairingRequestSubmissionState
import com.evterio.comm.domain.repository.BackendStatus
import com.evterio.comm.domain.repository.CallRemoteDataSource
import com.evterio.comm.domain.repository.ChannelRepository
import com.evterio.comm.domain.repository.IdentityPairingRemoteDataSource
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.domain.repository.PublicPerson
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.domain.repository.SettingsRepository
import com.evterio.comm.domain.repository.ShortPairingCode
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PeopleViewModel @Inject constructor(
    internal val repo: PeopleRepository, private val channels: ChannelRepository,
    private val identity: LocalIdentityManager, internal val identityPairing: IdentityPairingRemoteDataSource,
    internal val calls: CallRemoteDataSource,
    private val chatPreferences: ChatPreferencesStore,
    private val settingsRepository: SettingsRepository,
    private val backend: RemoteMessagingRepository,
    private val client: SupabaseClient
) : ViewModel() {
    /**
     * WhileSubscribed(5000) keeps the repository flow collected for 5 s after the last collector
     * leaves, so a quick screen rotation does not restart it; until the first emission the list is
     * empty.
     */
    val contacts: StateFlow<List<InRangeContact>> = repo.contacts().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val requests: StateFlow<List<PairingRequest>> = repo.requests().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Holds the latest user-facing text, where null means nothing to show; each action overwrites
     * it and never queues a second text.
     */
    val message = MutableStateFlow<String?>(null)
    /**
     * Holds a channel id the UI should open; it stays set until consumeOpenedChannel clears it.
     */
    val openedChannel = MutableStateFlow<String?>(null)
    /**
     * Set by a successful search and read by confirmPairing; cancelConfirmation clears it.
     */
    val confirmation = MutableStateFlow<PersonConfirmation?>(null)
    val searching = MutableStateFlow(false)
    /**
     * Moved forward by PairingRequestSubmissionPolicy.begin; while it is Loading, confirmPairing
     * and cancelConfirmation return without acting.
     */
    val requestState = MutableStateFlow<PairingRequestSubmissionState>(PairingRequestSubmissionState.Idle)

    /**
     * The code currently on display; the ticker in init sets it to null once its expiresAt has
     * passed.
     */
    val shortCode = MutableStateFlow<ShortPairingCode?>(null)
    val generatingCode = MutableStateFlow(false)
    /**
     * Eagerly keeps `.value` current even with no UI collector, which repairPairingPrerequisites
     * and requestPairing need because they read it directly; BackendStatus() is the value before
     * the first emission.
     */
    internal val backendStatus: StateFlow<BackendStatus> = backend.status.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        BackendStatus()
    )
    /**
     * Null means a pairing code may be generated; before the first status is mapped the UI sees
     * the waiting text.
     */
    val pairingCodeBlocker: StateFlow<String?> = backendStatus
        .map { status ->
            PairingCodePolicy.blockingReason(status)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "Waiting for authentication")
    /**
     * Uses the same mapping and initial text as pairingCodeBlocker, applied to pairing requests.
     */
    val pairingRequestBlocker: StateFlow<String?> = backendStatus
        .map { status -> PairingCodePolicy.blockingReason(status) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "Waiting for authentication")
    /**
     * Updated only by the ticker in init, so codeExpiresInSeconds changes about once a second.
     */
    private val clock = MutableStateFlow(System.currentTimeMillis())
    /**
     * Integer division truncates: expiresAt 1_000_065_500 and now 1_000_000_000 give 65500 ms,
     * shown as 65 s. With no code, 0 - now is negative and is clamped to 0.
     */
    val codeExpiresInSeconds: StateFlow<Long> = combine(shortCode, clock) { code, now ->
        ((code?.expiresAt ?: 0L) - now).coerceAtLeast(0L) / 1000L
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)

    init {
        viewModelScope.launch {
            // runCatching swallows thrown exceptions. Only a non-retryable failure is shown here,
            // and only in `message`, not on GlobalErrorBus; retryable failures stay silent until
            // retry() is called.
            val contactResult = runCatching { repo.sync() }.getOrNull()
            if (contactResult is RemoteResult.Failure && !contactResult.retryable) message.value = contactResult.message.userFriendly()
        }
        viewModelScope.launch {
            // Loops until viewModelScope is cancelled. A code whose expiresAt is at or before the
            // fresh clock value is cleared in the same tick.
            while (true) {
                clock.value = System.currentTimeMillis()
                if (shortCode.value?.expiresAt?.let { it <= clock.value } == true) shortCode.value = null
                delay(1_000)
            }
        }
    }

    /**
     * Sends the raw payload to the repository; showResult turns the outcome into "Request sent" or
     * a sanitized error.
     */
    fun import(payload: String) = viewModelScope.launch { showResult(repo.sendPairing(payload)) }
    /**
     * Callsigns go to the search without local checks, unlike pairing codes.
     */
    fun searchCallsign(value: String) = search("callsign", value) { repo.findByCallsign(value) }
    /**
     * The code is normalized and validated locally, so a malformed code never reaches the network.
     */
    fun searchCode(value: String) {
        val code = PairingCodePolicy.normalizeInput(value)
        val blocker = PairingCodePolicy.inputError(code)
        if (blocker != null) {
            message.value = blocker
            com.evterio.comm.core.navigation.GlobalErrorBus.show(blocker)
            return
        }
        search("code", code) { repo.findByPairingCode(code) }
    }

    /**
     * A call made while another search runs is dropped without any message. `source` and `raw` are
     * kept in the confirmation with the found person. The finally block resets `searching` even if
     * the operation throws or is cancelled.
     */
    private fun search(source: String, raw: String, operation: suspend () -> RemoteResult<PublicPerson>) = viewModelScope.launch {
        if (searching.value) return@launch
        searching.value = true
        try {
            when (val result = operation()) {
                is RemoteResult.Success -> confirmation.value = PersonConfirmation(result.value, source, raw)
                is RemoteResult.Failure -> {
                    val failureMessage = pairingFailureMessage(result)
                    message.value = failureMessage
                    com.evterio.comm.core.navigation.GlobalErrorBus.show(failureMessage)
                }
            }
        } finally { searching.value = false }
    }

    /**
     * The state is advanced before launching, so a second tap that arrives before the coroutine
     * starts already sees Loading. The work is passed to the suspend confirmPairing overload with
     * this view model and the person.
     */
    fun confirmPairing() {
        if (requestState.value == PairingRequestSubmissionState.Loading) return
        val person = confirmation.value ?: return
        requestState.value = PairingRequestSubmissionPolicy.begin(requestState.value)
        viewModelScope.launch { confirmPairing(this@PeopleViewModel, person) }
    }

    /**
     * Blocked while Loading so that an in-flight submission keeps its confirmation.
     */
    fun cancelConfirmation() {
        if (requestState.value == PairingRequestSubmissionState.Loading) return
        confirmation.value = null
        requestState.value = PairingRequestSubmissionState.Idle
    }
    /**
     * Every run forces a device re-registration before asking for a code. The placeholder text is
     * replaced by null on success, or by a failure text.
     */
    fun generateCode() {
        if (generatingCode.value) return
        generatingCode.value = true
        message.value = "Preparing secure pairing…"
        viewModelScope.launch {
            try {
                if (!repairPairingPrerequisites(forceDeviceRefresh = true)) {
                    message.value = "Could not secure this device for pairing. Reconnect and retry."
                    com.evterio.comm.core.navigation.GlobalErrorBus.show(message.value ?: "")
                } else {
                    var result = identityPairing.createShortCode()
                    // A readiness failure gets one repair and one more attempt.
                    if (result is RemoteResult.Failure && result.code in PAIRING_READINESS_FAILURES &&
                        repairPairingPrerequisites(forceDeviceRefresh = true)
                    ) {
                        result = identityPairing.createShortCode()
                    }
                    when (result) {
                        is RemoteResult.Success -> { shortCode.value = result.value; message.value = null }
                        is RemoteResult.Failure -> {
                            val failureMessage = pairingFailureMessage(result, generating = true)
                            message.value = failureMessage
                            com.evterio.comm.core.navigation.GlobalErrorBus.show(failureMessage)
                        }
                    }
                }
            } finally {
                // Runs on success, failure or cancellation, so the generate button is never left
                // disabled.
                generatingCode.value = false
            }
        }
    }

    /**
     * Without forcing, it returns true at once when the status has no blocker. A registration
     * failure returns false if it is non-retryable or the network is unavailable; other failures
     * still go on to the wait. It waits up to 20 s for an unblocked status, then reconnects and
     * waits up to 15 s more, so the waits alone can add up to 35 s.
     */
    internal suspend fun repairPairingPrerequisites(forceDeviceRefresh: Boolean = false): Boolean {
        if (!forceDeviceRefresh && PairingCodePolicy.blockingReason(backendStatus.value) == null) return true
        val registration = backend.registerDevice()
        if (registration is RemoteResult.Failure && (!registration.retryable || registration.code == "NETWORK_UNAVAILABLE")) return false
        val firstReady = withTimeoutOrNull(20_000) {
            backend.status.first { PairingCodePolicy.blockingReason(it) == null }
        }
        if (firstReady != null) return true
        val reconnect = backend.reconnectBackend()
        // A retryable reconnect failure still gets the second wait, since the status may recover
        // by itself.
        if (reconnect is RemoteResult.Failure && !reconnect.retryable) return false
        return withTimeoutOrNull(15_000) {
            backend.status.first { PairingCodePolicy.blockingReason(it) == null }
        } != null
    }
    /**
     * `generating` changes only the NETWORK_UNAVAILABLE wording. Unlisted codes fall back to the
     * server's message after sanitizing.
     */
    internal fun pairingFailureMessage(
        failure: RemoteResult.Failure,
        generating: Boolean = false,
    ): String = when (failure.code) {
        "AUTH_REQUIRED" -> "Reconnect and retry."
        "NETWORK_UNAVAILABLE" -> if (generating) "Connect to generate a pairing code." else "Connect and try again."
        "SESSION_EXPIRED" -> "Reconnect and retry."
        "PAIRING_CODE_INVALID" -> "Check the code and try again."
        "PAIRING_CODE_SELF" -> "You cannot pair with your own code."
        "PAIRING_CODE_EXPIRED" -> "This pairing code has expired. Generate a new code."
        "PAIRING_CODE_USED" -> "This pairing code has already been used."
        "PAIRING_ALREADY_TRUSTED" -> "This person is already a trusted contact."
        else -> failure.message.userFriendly()
    }

    /**
     * On success the repository returns the new channel id, which is published so the UI opens
     * that chat.
     */
    fun accept(requestId: String) = viewModelScope.launch { when (val result = repo.acceptPairing(requestId)) { is RemoteResult.Success -> openedChannel.value = result.value; is RemoteResult.Failure -> { val failureMessage = result.message.userFriendly(); message.value = failureMessage; com.evterio.comm.core.navigation.GlobalErrorBus.show(failureMessage) } } }
    /**
     * `block` only selects the confirmation wording here; the repository gets it to decide the
     * action.
     */
    fun reject(requestId: String, block: Boolean) = viewModelScope.launch { when (val result = repo.rejectPairing(requestId, block)) { is RemoteResult.Success -> message.value = if (block) "Requester blocked" else "Pairing request rejected"; is RemoteResult.Failure -> { val failureMessage = result.message.userFriendly(); message.value = failureMessage; com.evterio.comm.core.navigation.GlobalErrorBus.show(failureMessage) } } }

    fun trust(id: String, status: TrustStatus) = viewModelScope.launch { when (val result = repo.updateTrust(id, status)) { is RemoteResult.Success -> message.value = "Contact updated"; is RemoteResult.Failure -> { val failureMessage = result.message.userFriendly(); message.value = failureMessage; com.evterio.comm.core.navigation.GlobalErrorBus.show(failureMessage) } } }
    /**
     * A nickname that is blank after trimming is reported as clearing the name. Unlike the other
     * contact actions, success is also sent to GlobalErrorBus.
     */
    fun renameContact(id: String, nickname: String) = viewModelScope.launch { when (val result = repo.renameContact(id, nickname)) { is RemoteResult.Success -> { message.value = if (nickname.trim().isBlank()) "Private contact name cleared" else "Private contact name updated"; com.evterio.comm.core.navigation.GlobalErrorBus.show(message.value ?: "") }; is RemoteResult.Failure -> { val failureMessage = result.message.userFriendly(); message.value = failureMessage; com.evterio.comm.core.navigation.GlobalErrorBus.show(failureMessage) } } }
    /**
     * The result is not inspected, so a failure shows no message.
     */
    fun toggleFavorite(contact: InRangeContact) = viewModelScope.launch { repo.setContactFlags(contact.id, !contact.isFavorite) }
    /**
     * Contacts without a non-blank remote user id are skipped with no message, and success shows
     * no message either.
     */
    fun toggleIce(contact: InRangeContact) = viewModelScope.launch {
        val remoteUserId = contact.remoteUserId?.takeIf { it.isNotBlank() } ?: return@launch
        val shouldMark = !contact.isIce
        // The repository changes the remote flag first and only then syncs the local contact, so a
        // failure leaves the local ICE flag as it was.
        val remoteResult = repo.setContactFlags(contact.id, ice = shouldMark)
        if (remoteResult is RemoteResult.Failure) {
            val failureMessage = remoteResult.message.userFriendly()
            message.value = failureMessage
            com.evterio.comm.core.navigation.GlobalErrorBus.show(failureMessage)
            return@launch
        }
    }

    /**
     * The result is not inspected, so a failure shows no message.
     */
    fun remove(id: String) = viewModelScope.launch { repo.remove(id) }
    /**
     * Exceptions from identity lookup or chat creation, and a null channel id, all end in
     * onFailure. The lock flag and default disappearing timer are stored before openedChannel is
     * set, so the chat opens with its preferences in place.
     */
    fun startDirect(contact: InRangeContact, locked: Boolean = false) = viewModelScope.launch {
        message.value = null
        runCatching {
            val peerIdentity = ContactIdentity.primary(contact)
            val userId = identity.getOrCreate().userId
            channels.createDirect(peerIdentity, userId, contact.id) ?: error("Could not create chat")
        }.onSuccess { channelId ->
            chatPreferences.setLocked(channelId, locked)
            chatPreferences.setDefaultTimer(channelId, settingsRepository.settings.first().defaultDisappearingTimer)
            openedChannel.value = channelId
        }.onFailure {
            val failureMessage = (it.message ?: "Could not create chat").userFriendly()
            message.value = failureMessage
            com.evterio.comm.core.navigation.GlobalErrorBus.show(failureMessage)
        }
    }
    /**
     * The remote user id only gates the request; the request itself is keyed by callsign. A repair
     * is tried only when a blocker is reported, and the request is sent after it whatever the
     * repair returns.
     */
    fun requestPairing(contact: InRangeContact) = viewModelScope.launch {
        contact.remoteUserId?.takeIf { it.isNotBlank() }?.let { _ ->
            if (PairingCodePolicy.blockingReason(backendStatus.value) != null) repairPairingPrerequisites()
            when (val result = identityPairing.requestByCallsign(contact.callsign)) {
                is RemoteResult.Success -> message.value = "Request sent"
                is RemoteResult.Failure -> {
                    val failureMessage = pairingFailureMessage(result)
                    message.value = failureMessage
                    com.evterio.comm.core.navigation.GlobalErrorBus.show(failureMessage)
                }
            }
        } ?: run { message.value = "This saved contact has no pairing identifier yet."; com.evterio.comm.core.navigation.GlobalErrorBus.show(message.value ?: "") }
    }

    /**
     * Called by the UI after navigating, so the same channel is not opened twice.
     */
    fun consumeOpenedChannel() { openedChannel.value = null }

    /**
     * Contact number resolved by call(); the UI consumes it through consumeCallTarget.
     */
    val callTarget = MutableStateFlow<String?>(null)

    /**
     * A contact without a remote user id has no accepted pairing yet, so no call is made.
     * Otherwise the direct channel is created first, then the number is resolved.
     */
    fun call(contact: InRangeContact) = viewModelScope.launch {
        val remoteUserId = contact.remoteUserId
        val channelId = if (remoteUserId.isNullOrBlank()) {
            message.value = "Wait for pairing acceptance before calling."
            com.evterio.comm.core.navigation.GlobalErrorBus.show("Wait for pairing acceptance before calling.")
            return@launch
        } else {
            channels.createDirect(
                ContactIdentity.primary(contact),
                identity.getOrCreate().userId,
                contact.id,
            )
        }
        // remoteUserId is known to be non-blank here because the blank branch returned.
        when (val result = calls.resolveContactNumber(remoteUserId)) {
            is RemoteResult.Success -> callTarget.value = result.value
            is RemoteResult.Failure -> {
                val failureMessage = result.message.userFriendly()
                message.value = failureMessage
                com.evterio.comm.core.navigation.GlobalErrorBus.show(failureMessage)
            }
        }
    }

    fun consumeCallTarget() { callTarget.value = null }

    /** About texts of contacts, keyed by remote user id. */
    val contactAbout = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * Maps the contact_user_id column; a row without `about` decodes as an empty string.
     */
    @Serializable
    private data class ContactAboutRow(
        @SerialName("contact_user_id") val contactUserId: String,
        val about: String = "",
    )
    /** Loads the anonymous/incognito about text of [contact]; failures leave the cache unchanged. */
    fun refreshAbout(contact: InRangeContact) {
        val remoteUserId = contact.remoteUserId?.takeIf { it.isNotBlank() } ?: return
        viewModelScope.launch {
            val surfaced = runCatching {
                // Calls the database function with one named parameter. singleOrNull yields null
                // for zero rows or for more than one row, and null leaves the cache unchanged.
                val response = client.postgrest.rpc(
                    "get_contact_anonincog_about_v1",
                    buildJsonObject { put("p_contact_user_id", remoteUserId) },
                )
                response.decodeList<ContactAboutRow>().singleOrNull()?.about
            }.getOrNull()
            // A later result for the same user id overwrites the earlier text.
            if (surfaced != null) contactAbout.value = contactAbout.value + (remoteUserId to surfaced)
        }
    }

    /**
     * Any non-failure result clears the current message.
     */
    fun retry() = viewModelScope.launch {
        when (val result = repo.sync()) {
            is RemoteResult.Failure -> {
                val failureMessage = result.message.userFriendly()
                message.value = failureMessage
                com.evterio.comm.core.navigation.GlobalErrorBus.show(failureMessage)
            }
            else -> message.value = null
        }
    }

    /**
     * Every server or exception text passes through the sanitizer before it reaches `message` or
     * GlobalErrorBus.
     */
    internal fun String.userFriendly(): String = com.evterio.comm.core.navigation.UserMessageSanitizer.sanitize(this)

    /**
     * Used only for payload imports; the success text is fixed and does not use the returned
     * string.
     */
    private fun showResult(result: RemoteResult<String>) {
        when (result) {
            is RemoteResult.Success -> message.value = "Request sent"
            is RemoteResult.Failure -> {
                val failureMessage = result.message.userFriendly()
                message.value = failureMessage
                com.evterio.comm.core.navigation.GlobalErrorBus.show(failureMessage)
            }
        }
    }

    companion object {
        /**
         * These failure codes make generateCode run one forced repair and one more attempt.
         */
        internal val PAIRING_READINESS_FAILURES = setOf(
            "AUTH_REQUIRED",
            "SESSION_EXPIRED",
            "PAIRING_DEVICE_REQUIRED",
            "PAIRING_PROFILE_REQUIRED",
        )
    }
}
