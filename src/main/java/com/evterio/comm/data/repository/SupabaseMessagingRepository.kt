/*
 * Connects the local Room store and device identity to the Supabase backend. It registers this
 * installation as a messaging device, creates direct and group conversations, sends queued outbox
 * messages with repair and retry steps, and reconnects and resynchronises on demand. Most
 * operations pass their result through track, which stores a failure's diagnostic in lastError or
 * clears it on success. status combines lastError, lastSync, auth and realtime state, the local
 * identity, and the contact, pairing and channel tables into one BackendStatus. registerDevice is
 * the hub: publishPublicKey, reconnectBackend and sendEncryptedMessage call it, and a
 * session-replacement failure anywhere ends in handleSessionReplacement.
 */
package com.evterio.comm.data.repository

import android.util.Log

import androidx.room.withTransaction

import com.evterio.comm.core.push.CommsPushTokenRegistrar
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ChannelMemberDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.local.dao.PairingRequestDao
import com.evterio.comm.data.local.database.InRangeDatabase
import com.evterio.comm.data.local.entity.ChannelEntity
import com.evterio.comm.data.local.entity.ContactEntity
import com.evterio.comm.data.local.entity.PairingRequestEntity
import com.evterio.comm.data.remote.SupabaseConfigurationValidator
import com.evterio.comm.domain.model.AuthState
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.model.RealtimeState
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.model.trustStatusOf
import com.evterio.comm.domain.repository.AuthRemoteDataSource
import com.evterio.comm.domain.repository.BackendConfigurationState
import com.evterio.comm.domain.repository.BackendStatus
import com.evterio.comm.domain.repository.ContactRemoteDataSource
import com.evterio.comm.domain.repository.ConversationRemoteDataSource
import com.evterio.comm.domain.repository.DeviceRemoteDataSource
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.PairingRemoteDataSource
import com.evterio.comm.domain.repository.ProfileRemoteDataSource
import com.evterio.comm.domain.repository.RealtimeConnectionManager
import com.evterio.comm.domain.repository.ReceiptRemoteDataSource
import com.evterio.comm.domain.repository.RegistrationState
import com.evterio.comm.domain.repository.RemoteDevice
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.domain.repository.SafeDiagnostic

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Scoped as a singleton, so one lastError and one lastSync back the status flow for every caller
 * that gets this repository from the same injector.
 */
@Singleton
class SupabaseMessagingRepository @Inject constructor(
    internal val validator: SupabaseConfigurationValidator,
    private val auth: AuthRemoteDataSource,
    private val profile: ProfileRemoteDataSource,
    private val device: DeviceRemoteDataSource,
    private val contactsRemote: ContactRemoteDataSource,
    private val pairingRemote: PairingRemoteDataSource,
    private val conversation: ConversationRemoteDataSource,
    private val messages: MessageRemoteDataSource,
    private val receipts: ReceiptRemoteDataSource,
    private val realtime: RealtimeConnectionManager,
    private val identityManager: LocalIdentityManager,
    private val pushTokens: CommsPushTokenRegistrar,
    private val contacts: ContactDao,
    private val pairingRequests: PairingRequestDao,
    private val channels: ChannelDao,
    private val outbox: OutboxMessageDao,
    private val members: ChannelMemberDao,
    private val database: InRangeDatabase,
    private val supabase: SupabaseClient,
) : RemoteMessagingRepository {
    /**
     * Holds the diagnostic surfaced through status. It starts as null when the validator reports a
     * configured backend, otherwise as a MISSING_CONFIGURATION diagnostic stamped at construction
     * time, so status shows the problem before any call has run.
     */
    private val lastError = MutableStateFlow<SafeDiagnostic?>(
        if (validator.configured) null else SafeDiagnostic("CONFIGURATION", "MISSING_CONFIGURATION", null, null, "Connection setup is incomplete", false, System.currentTimeMillis()),
    )
    /**
     * Epoch-millisecond time of the last successful registration or finished outbox pass; null
     * until either happens.
     */
    private val lastSync = MutableStateFlow<Long?>(null)

    /**
     * Recomputes whenever any of the eight sources emits. The array form of combine is used
     * because there are more than five flows, so each slot is cast back by position, and the order
     * of the sources here must match the indices below.
     */
    override val status: Flow<BackendStatus> = combine(
        auth.authState,
        realtime.state,
        identityManager.identity,
        contacts.observeAll(),
        pairingRequests.observeIncoming(),
        channels.observeAll(),
        lastError,
        lastSync,
    ) { args: Array<*> ->
        val auth = args[0] as AuthState
        val realtime = args[1] as RealtimeState
        val identity = args[2] as LocalIdentity?
        @Suppress("UNCHECKED_CAST")
        val contactRows = args[3] as List<ContactEntity>
        @Suppress("UNCHECKED_CAST")
        val pairingRows = args[4] as List<PairingRequestEntity>
        @Suppress("UNCHECKED_CAST")
        val channelRows = args[5] as List<ChannelEntity>
        // Slots 6 and 7 are lastError and lastSync; the value named now is the last sync time, not
        // the current clock.
        val error = args[6] as SafeDiagnostic?
        val now = args[7] as Long?
        val configuration = if (validator.configured) BackendConfigurationState.Configured else BackendConfigurationState.Missing
        // Order matters: missing configuration wins even over a registered identity.
        // DeviceRegistered needs both the registered flag and a remote user id, so an identity
        // flagged registered but with a null remoteUserId still reports
        // CreatingOrRestoringAccount. A local identity alone, or an authenticated session alone,
        // also gives that middle state.
        val registered = when {
            configuration != BackendConfigurationState.Configured -> RegistrationState.NotRegistered
            identity?.remoteDeviceRegistered == true && identity.remoteUserId != null -> RegistrationState.DeviceRegistered
            identity != null || auth.isAuthenticated -> RegistrationState.CreatingOrRestoringAccount
            else -> RegistrationState.NotRegistered
        }
        // trustedRemoteContacts counts only Trusted contacts that already have a remote user id,
        // comparing against the enum name stored in the entity. incomingPendingRequests skips
        // incoming rows without a remote device id. lastError exposes only the message text, while
        // lastDiagnostic carries the whole diagnostic.
        BackendStatus(
            configured = configuration == BackendConfigurationState.Configured,
            authenticated = auth.isAuthenticated,
            remoteUserId = identity?.remoteUserId,
            profileSynced = identity?.remoteProfileSynced == true,
            deviceRegistered = registered == RegistrationState.DeviceRegistered,
            realtimeConnected = realtime == RealtimeState.Connected,
            realtimeState = realtime,
            lastSyncAt = now,
            trustedRemoteContacts = contactRows.count { it.trustStatus == TrustStatus.Trusted.name && it.remoteUserId != null },
            incomingPendingRequests = pairingRows.count { it.remoteDeviceId != null },
            lastError = error?.message,
            lastDiagnostic = error,
        )
    }

    /**
     * Tracked, so success clears any shown error and failure replaces it.
     */
    override suspend fun createOrRestoreAccount(): RemoteResult<String> = track(auth.createOrRestoreAccount())

    /**
     * Chains the account, profile and device steps and returns at the first failure it cannot
     * recover from. Only the final success path marks the identity as device-registered, connects
     * realtime and stamps lastSync.
     */
    override suspend fun registerDevice(): RemoteResult<Unit> {
        val account = auth.createOrRestoreAccount()
        // Any non-Success result is treated as a Failure, matching the two cases handled by the
        // exhaustive when at the end of this method.
        if (account !is RemoteResult.Success) {
            return track((account as RemoteResult.Failure))
        }
        // Every later profile and device call in this method is keyed on this remote user id.
        val userId = account.value
        // An identity already bound to a different account gets a fresh device id.
        var current = identityManager.getOrCreate()
        if (!current.remoteUserId.isNullOrBlank() && current.remoteUserId != userId) {
            current = identityManager.rotateDeviceId()
        }
        // Pushes the local display name and callsign, preferring a stored remote callsign. If that
        // push fails, the profile already on the server is fetched instead, and registration stops
        // only when both calls fail.
        val profileResult = profile.syncProfile(
            userId = userId,
            localDisplayName = current.displayName,
            localCallsign = current.remoteCallsign ?: current.callsign,
        ).let { synced ->
            if (synced is RemoteResult.Success) synced else profile.fetchCurrentProfile(userId)
        }
        if (profileResult !is RemoteResult.Success) {
            return track((profileResult as RemoteResult.Failure))
        }
        val remoteProfile = profileResult.value
        // Marks the account and profile as synced but keeps deviceRegistered false until the
        // device step succeeds. An interrupted run therefore leaves the identity unregistered, and
        // sendEncryptedMessage will register again.
        identityManager.updateRemote(userId, remoteProfile.callsign, remoteProfile.displayName, profileSynced = true, deviceRegistered = false)

        // Re-read after updateRemote so the device call sees the stored remote fields and any
        // rotated device id.
        current = identityManager.getOrCreate()
        var registered = device.registerCurrentDevice(userId, current)
        if (registered is RemoteResult.Failure) {
            // A rejected registration still counts as success when the server already lists this
            // device id as Trusted for the user; otherwise the original failure is kept.
            registered = findTrustedDevice(userId, current, fallback = registered)
        }
        if (registered is RemoteResult.Failure && registered.shouldRotateInstallationId()) {
            // A non-retryable registration rejection gets one fresh installation id and a single retry.
            current = identityManager.rotateDeviceId()
            // Stores the profile fields again against the identity produced by rotation, still
            // with deviceRegistered false.
            identityManager.updateRemote(userId, remoteProfile.callsign, remoteProfile.displayName, profileSynced = true, deviceRegistered = false)
            registered = device.registerCurrentDevice(userId, current)
            if (registered is RemoteResult.Failure) {
                registered = findTrustedDevice(userId, current, fallback = registered)
            }
        }

        return when (registered) {
            is RemoteResult.Success -> {
                // Once this installation is registered, drop legacy permanent outbox failures
                // and reset the recoverable ones.
                outbox.deleteLegacyPermanentFailures()
                outbox.resetRecoverableFailures()
                device.trustedDevices(userId)
                // Marking the identity registered, clearing lastError and connecting realtime are
                // passed to activate as lambdas rather than run directly here.
                DeviceRegistrationActivation.activate(
                    enableRemote = { identityManager.updateRemote(userId, remoteProfile.callsign, remoteProfile.displayName, profileSynced = true, deviceRegistered = true) },
                    clearError = { lastError.value = null },
                    connectRealtime = { realtime.connect() },
                )
                // Refresh the push token now that the device is registered.
                pushTokens.refreshCurrentToken()
                // The success result is not passed through track; lastError is cleared only
                // through the clearError lambda handed to activate.
                lastSync.value = System.currentTimeMillis()
                RemoteResult.Success(Unit)
            }
            is RemoteResult.Failure -> {
                // A session replacement signs this installation out instead of only recording the
                // error.
                if (registered.isSessionReplacement()) {
                    handleSessionReplacement(registered)
                } else {
                    track(registered)
                }
            }
        }
    }

    /**
     * Runs the whole registration flow again, including the profile sync, outbox cleanup and
     * realtime connect.
     */
    override suspend fun publishPublicKey(): RemoteResult<Unit> = registerDevice()

    /**
     * A missing local row returns an untracked CONTACT_MISSING failure, so lastError keeps its
     * previous value in that case.
     */
    override suspend fun createDirectConversation(contactId: String): RemoteResult<String> {
        val entity = contacts.get(contactId) ?: return RemoteResult.Failure("CONTACT_MISSING", "Contact unavailable", retryable = false)
        // Copies every stored field into the domain model, turning the stored trust string into
        // TrustStatus through trustStatusOf.
        val domain = InRangeContact(
            id = entity.id,
            deviceId = entity.deviceId,
            callsign = entity.callsign,
            displayName = entity.displayName,
            publicIdentityKey = entity.publicIdentityKey,
            keyFingerprint = entity.keyFingerprint,
            trustStatus = trustStatusOf(entity.trustStatus),
            createdAt = entity.createdAt,
            remoteUserId = entity.remoteUserId,
            keyAlgorithm = entity.keyAlgorithm,
            keyVersion = entity.keyVersion,
            lastRemoteSyncAt = entity.lastRemoteSyncAt,
            isFavorite = entity.isFavorite,
            isIce = entity.isIce,
            privateNickname = entity.privateNickname,
            anonId = entity.anonId,
            username = entity.username,
        )
        return track(conversation.createOrGetDirect(domain))
    }

    /**
     * Member ids are local contact ids and are deduplicated before validation. The server receives
     * the matching remote user ids instead.
     */
    override suspend fun createGroupConversation(localChannelId: String, name: String, members: List<String>): RemoteResult<String> {
        // Logs carry only an 8-character prefix of the channel id, plus the distinct member count.
        Log.i(
            "AnonIncogFlow",
            "SupabaseMessagingRepository.createGroupConversation entry channelId=${localChannelId.take(8)} memberCount=${members.distinct().size}",
        )
        // Contacts with no local row drop out of mapNotNull, so a size mismatch means at least one
        // id is unknown. Example: members [a, a, b] give 2 distinct ids; if b has no row,
        // contactsById has 1 entry and the call fails.
        val contactsById = members.distinct().mapNotNull { contacts.get(it) }
        if (
            contactsById.size != members.distinct().size ||
            contactsById.any { it.trustStatus != TrustStatus.Trusted.name || it.remoteUserId == null }
        ) {
            Log.e(
                "AnonIncogFlow",
                "SupabaseMessagingRepository.createGroupConversation error code=GROUP_MEMBER_NOT_TRUSTED retryable=false",
            )
            // Tracked and non-retryable, so syncPendingOutbox prefers this failure over an earlier
            // retryable one when choosing what to report.
            return track(
                RemoteResult.Failure(
                    "GROUP_MEMBER_NOT_TRUSTED",
                    "Every group member must be a synchronized trusted contact",
                    false,
                    "GROUP_VALIDATE",
                    "TRUST_REQUIRED",
                )
            )
        }
        // The mapNotNull here drops nobody, because the check above already required a remote user
        // id for every contact.
        return when (
            val remote = conversation.createGroup(
                localChannelId,
                name,
                contactsById.mapNotNull { it.remoteUserId },
            )
        ) {
            is RemoteResult.Success -> {
                Log.i(
                    "AnonIncogFlow",
                    "SupabaseMessagingRepository.createGroupConversation result success conversationId=${remote.value.conversationId.take(8)}",
                )
                // Only the conversation id is returned, and success is not tracked, so an earlier
                // error stays visible.
                RemoteResult.Success(remote.value.conversationId)
            }
            is RemoteResult.Failure -> {
                Log.e(
                    "AnonIncogFlow",
                    "SupabaseMessagingRepository.createGroupConversation error code=${remote.code} retryable=${remote.retryable}",
                )
                track(remote)
            }
        }
    }

    /**
     * Not tracked, so its result neither sets nor clears lastError.
     */
    override suspend fun deleteMessageForEveryone(messageId: String): RemoteResult<Unit> = messages.deleteForEveryone(messageId)

    /**
     * Tracked, so a failed edit becomes the shown error and a successful one clears it.
     */
    override suspend fun editEncryptedMessage(messageId: String, text: String): RemoteResult<Unit> = track(messages.edit(messageId, text))

    /**
     * Makes sure this installation is registered, then sends the queued outbox message,
     * repairing the device registration or refreshing the delivery graph once on rejection.
     */
    override suspend fun sendEncryptedMessage(messageId: String): RemoteResult<Unit> {
        // A locally registered identity skips registration entirely; the server is consulted again
        // only if the send is later rejected.
        val activation: RemoteResult<Unit> = if (identityManager.getOrCreate().remoteDeviceRegistered) {
            RemoteResult.Success(Unit)
        } else {
            registerDevice()
        }
        if (activation is RemoteResult.Failure) {
            // A registration failure is reported as the retryable DEVICE_REGISTRATION_REQUIRED
            // wait, unless it is a session replacement, so the queued message is kept.
            return activation.ownDeviceFailure()
        }

        // First attempt; each later attempt in this method sends the same message id again.
        var enqueue = messages.sendQueued(messageId)
        if (enqueue is RemoteResult.Success) return RemoteResult.Success(Unit)

        var failure = enqueue as RemoteResult.Failure
        // Checked first, so a replaced session is signed out without any repair or retry.
        if (failure.isSessionReplacement()) {
            return handleSessionReplacement(failure)
        }

        // Repair runs at most once. If the second send fails for a reason other than session
        // replacement, that newer failure continues to the delivery-graph check below.
        if (failure.shouldRepairOwnDevice()) {
            // Re-register this device, refresh contacts and conversations, then send again.
            when (val repaired = registerDevice()) {
                is RemoteResult.Success -> {
                    (auth.createOrRestoreAccount() as? RemoteResult.Success)?.value?.let { userId ->
                        contactsRemote.syncContacts(userId)
                        conversation.syncConversations(userId)
                    }
                    // The user id for the syncs comes from a fresh account call. If that call
                    // fails, the syncs are skipped but the send is still retried.
                    enqueue = messages.sendQueued(messageId)
                    if (enqueue is RemoteResult.Success) return RemoteResult.Success(Unit)
                    failure = enqueue as RemoteResult.Failure
                    if (failure.isSessionReplacement()) {
                        return handleSessionReplacement(failure)
                    }
                }
                is RemoteResult.Failure -> return repaired.ownDeviceFailure()
            }
        }

        // Failures that do not need a delivery-graph refresh end here, with address rejections
        // made retryable. Example: a REMOTE_REJECTED failure reaching this point with a stage
        // other than DEVICE_FETCH is returned retryable with its code kept.
        if (!failure.shouldRefreshDeliveryGraph()) {
            return track(failure.asRetryableDeliveryFailure())
        }

        // Refresh contacts and conversations, then retry the send once.
        val userId = (auth.createOrRestoreAccount() as? RemoteResult.Success)?.value
            ?: return track(failure.asRetryableDeliveryFailure())
        // The sync results are ignored; only the final send decides the outcome.
        contactsRemote.syncContacts(userId)
        conversation.syncConversations(userId)
        enqueue = messages.sendQueued(messageId)
        if (enqueue is RemoteResult.Success) return RemoteResult.Success(Unit)
        // Last attempt. REMOTE_REJECTED or RLS_DENIED at DEVICE_FETCH become
        // RECIPIENT_DEVICE_SYNC_PENDING; any other failure passes through unchanged.
        return track((enqueue as RemoteResult.Failure).asRetryableDeviceWait())
    }

    /**
     * The result depends only on the realtime state read right after connect returns, whatever the
     * id. Any state other than Connected gives a retryable REALTIME_DISCONNECTED. The result is
     * not tracked.
     */
    override suspend fun subscribeToConversation(id: String): RemoteResult<Unit> {
        realtime.connect()
        return if (realtime.state.value == RealtimeState.Connected) {
            RemoteResult.Success(Unit)
        } else {
            RemoteResult.Failure("REALTIME_DISCONNECTED", "Live updates are temporarily unavailable", retryable = true)
        }
    }

    /**
     * Receipts are returned untracked, like deleteMessageForEveryone.
     */
    override suspend fun sendDeliveryReceipt(messageId: String): RemoteResult<Unit> = receipts.delivered(messageId)

    override suspend fun sendReadReceipt(messageId: String): RemoteResult<Unit> = receipts.read(messageId)

    /**
     * Always returns the same retryable failure; no remote call is made.
     */
    override suspend fun sendCheckIn(id: String): RemoteResult.Failure =
        RemoteResult.Failure("CHECKIN_REMOTE_UNSUPPORTED", "Remote check-in delivery is not available yet", retryable = true)

    override suspend fun burnReadMessagesOnLeave(
        conversationId: String,
        messageIds: List<String>,
    ): RemoteResult<Int> {
        // Not tracked, so a failure here does not replace the current safe error.
        return runCatching {
            // Calls a server-side Postgres function through PostgREST and decodes its reply as an
            // Int. runCatching would also catch coroutine cancellation, so onFailure rethrows
            // CancellationException; any other error becomes a retryable BURN_ON_LEAVE_FAILED.
            supabase.postgrest.rpc(
                function = "burn_read_messages_on_leave_v2",
                parameters = buildJsonObject {
                    put("p_conversation_id", conversationId)
                    putJsonArray("p_message_ids") {
                        // Duplicate message ids are sent only once.
                        messageIds.distinct().forEach { add(JsonPrimitive(it)) }
                    }
                },
            ).decodeAs<Int>()
        }.fold(
            onSuccess = { RemoteResult.Success(it) },
            onFailure = {
                if (it is CancellationException) throw it
                RemoteResult.Failure(
                    "BURN_ON_LEAVE_FAILED",
                    "Burn-on-leave will retry on the next sync",
                    retryable = true,
                )
            },
        )
    }

    /**
     * An unconfigured backend returns before touching the queue and without tracking, so messages
     * stay pending.
     */
    override suspend fun syncPendingOutbox(): RemoteResult<Int> {
        if (!validator.configured) {
            return RemoteResult.Failure("BACKEND_NOT_CONFIGURED", "Connection setup is incomplete — messages remain queued", retryable = true)
        }
        // Counts both created groups and sent messages.
        var synced = 0
        // Keeps the first failure and replaces it only when a later non-retryable failure arrives
        // while the kept one is retryable. Example: retryable A, then non-retryable B, then
        // non-retryable C leaves B.
        var firstFailure: RemoteResult.Failure? = null

        // Create remote group conversations before sending queued messages.
        for (channel in channels.pendingGroups()) {
            // These ids are local contact ids; createGroupConversation validates them and maps
            // them to remote user ids.
            val memberContactIds = members.ids(channel.id)
            when (val group = createGroupConversation(channel.id, channel.name, memberContactIds)) {
                is RemoteResult.Success -> {
                    val now = System.currentTimeMillis()
                    // Marking the channel remote and updating its memberships commit together, so
                    // either both writes land or neither does.
                    database.withTransaction {
                        channels.markGroupRemote(channel.id, group.value, now)
                        // Copies each contact's remote user id onto its membership row.
                        // Memberships whose contact is missing or has no remote id are left out of
                        // the upsert, not deleted.
                        members.rows(channel.id).mapNotNull { membership ->
                            contacts.get(membership.contactId)?.remoteUserId?.let { remoteUserId ->
                                membership.copy(remoteUserId = remoteUserId)
                            }
                        }.let { members.upsertAll(it) }
                    }
                    synced += 1
                }
                is RemoteResult.Failure -> {
                    if (firstFailure == null || (!group.retryable && firstFailure.retryable)) {
                        firstFailure = group
                    }
                }
            }
        }

        // Each pending item goes through sendEncryptedMessage with all its repairs and retries; a
        // failure on one item does not stop the loop.
        for (item in outbox.pending()) {
            when (val result = sendEncryptedMessage(item.messageId)) {
                is RemoteResult.Success -> synced += 1
                is RemoteResult.Failure -> {
                    // Exponential backoff from 30 s, doubling per recorded attempt, with the shift
                    // capped at 8. Examples: 0 attempts give 30,000 ms, 3 give 240,000 ms, and 8
                    // or more give 7,680,000 ms (128 minutes). The result is also bounded by six
                    // hours.
                    val backoffMillis = (30_000L * (1L shl item.attempts.coerceAtMost(8))).coerceAtMost(6L * 60L * 60L * 1000L)
                    // A non-retryable result marks the row permanent, and the failure code is
                    // stored as its error.
                    outbox.recordFailure(
                        id = item.id,
                        error = result.code,
                        nextAttemptAt = System.currentTimeMillis() + backoffMillis,
                        permanent = !result.retryable,
                    )
                    if (firstFailure == null || (!result.retryable && firstFailure.retryable)) {
                        firstFailure = result
                    }
                    // Only non-retryable outbox failures are written to lastError here;
                    // sendEncryptedMessage may already have tracked others.
                    if (!result.retryable) lastError.value = result.diagnostic()
                }
            }
        }
        // Stamped even when items failed, so lastSync records that the pass ran, not that it
        // succeeded.
        lastSync.value = System.currentTimeMillis()
        // Without a failure, re-read the outbox so rows that are still queued are reported as unfinished.
        if (firstFailure == null && outbox.pending(now = Long.MAX_VALUE).isNotEmpty()) {
            // Reported as retryable and the synced count is dropped, so a pass that sent some
            // messages but left others queued is not reported as success.
            return RemoteResult.Failure(
                "OUTBOX_RETRY_WAIT",
                "Queued messages are waiting for automatic retry",
                retryable = true,
            )
        }
        // Any failure wins over the count; Success is returned only when nothing failed and
        // nothing remains queued.
        firstFailure?.let { return it }
        return RemoteResult.Success(synced)
    }

    override suspend fun reconnectBackend(): RemoteResult<Unit> {
        // Unlike syncPendingOutbox, a missing configuration here is tracked and non-retryable, and
        // uses the validator's message when it has one.
        if (!validator.configured) {
            return track(RemoteResult.Failure(
                "BACKEND_NOT_CONFIGURED",
                validator.statusMessage() ?: "Connection setup is incomplete",
                retryable = false,
            ))
        }
        // The whole reconnect has a 45-second budget. On timeout, withTimeoutOrNull yields null,
        // which becomes a retryable BACKEND_TIMEOUT. The return@withTimeoutOrNull exits leave the
        // block early with that failure.
        val result = withTimeoutOrNull(45_000L) {
            // Realtime is disconnected before any account work and connected again only after the
            // registration attempt.
            realtime.disconnect()
            // This account call is tracked; registerDevice then runs the auth step again for
            // itself.
            val userId = when (val account = createOrRestoreAccount()) {
                is RemoteResult.Success -> account.value
                is RemoteResult.Failure -> return@withTimeoutOrNull account
            }
            // A registration failure other than session replacement does not stop the syncs, but
            // it is still reported ahead of every sync failure.
            val registered = registerDevice()
            if (registered is RemoteResult.Failure && registered.isSessionReplacement()) {
                return@withTimeoutOrNull registered
            }
            // registerDevice() only connects realtime on success, so connect here as well.
            realtime.connect()
            // Only the Failed state produces a failure; any other state after connect is accepted.
            val realtimeFailure = if (realtime.state.value == RealtimeState.Failed) {
                RemoteResult.Failure(
                    "REALTIME_FAILED",
                    "Live updates paused; automatic refresh will keep retrying",
                    retryable = true,
                )
            } else null

            // All four syncs run whatever the others return.
            val pairingSynced = pairingRemote.syncRequests(userId)
            val contactSynced = contactsRemote.syncContacts(userId)
            val conversationsSynced = conversation.syncConversations(userId)
            val messagesSynced = messages.syncMissingMessages()
            // Reports the first failure in this fixed order: registration, pairing, contacts,
            // conversations, missing messages, then realtime. Later failures are dropped.
            when {
                registered is RemoteResult.Failure -> registered
                pairingSynced is RemoteResult.Failure -> pairingSynced
                contactSynced is RemoteResult.Failure -> contactSynced
                conversationsSynced is RemoteResult.Failure -> conversationsSynced
                messagesSynced is RemoteResult.Failure -> messagesSynced
                realtimeFailure != null -> realtimeFailure
                else -> RemoteResult.Success(Unit)
            }
        } ?: RemoteResult.Failure("BACKEND_TIMEOUT", "Connection timed out. Check your network and retry.", retryable = true)
        // Tracked, so a successful reconnect clears lastError, and any failure, including the
        // timeout, replaces it.
        return track(result)
    }

    /** Clears the safe error shown to the user. */
    override fun clearSafeError() {
        lastError.value = null
    }

    /**
     * Decides whether a send failure concerns this device's registration. Either a listed code or
     * the DEVICE_REGISTRATION_REQUIRED or DEVICE_SYNC category triggers re-registration in
     * sendEncryptedMessage.
     */
    private fun RemoteResult.Failure.shouldRepairOwnDevice(): Boolean {
        val deviceCodes = setOf(
            "DEVICE_REGISTRATION_REQUIRED",
            "RLS_DENIED",
            "DEVICE_NOT_FOUND",
            "REMOTE_REJECTED",
            "MESSAGE_SEND_REJECTED",
        )
        return code in deviceCodes || category in setOf("DEVICE_REGISTRATION_REQUIRED", "DEVICE_SYNC")
    }

    /**
     * Matches on either code or category; failures built by handleSessionReplacement carry both.
     */
    private fun RemoteResult.Failure.isSessionReplacement(): Boolean =
        code == "SESSION_REPLACED" || category == "SESSION_REPLACED"

    /**
     * The final result when registering this device has failed: a replaced session signs out, and
     * anything else is tracked as a retryable wait.
     */
    private suspend fun RemoteResult.Failure.ownDeviceFailure(): RemoteResult<Unit> =
        if (isSessionReplacement()) {
            handleSessionReplacement(this)
        } else {
            track(asRetryableOwnDeviceWait())
        }

    /**
     * Looks for this identity's device id, with Trusted status, among the user's devices. A failed
     * lookup or no match returns fallback, so the caller's original registration failure survives.
     */
    private suspend fun findTrustedDevice(
        userId: String,
        identity: LocalIdentity,
        fallback: RemoteResult<RemoteDevice>,
    ): RemoteResult<RemoteDevice> {
        val devices = device.trustedDevices(userId)
        return if (devices is RemoteResult.Success) {
            devices.value.firstOrNull {
                it.id == identity.deviceId && it.trustStatus == TrustStatus.Trusted
            }?.let { RemoteResult.Success(it) } ?: fallback
        } else {
            fallback
        }
    }

    /**
     * copy keeps the failure's other fields, such as stage, while forcing the code, message,
     * category and non-retryable flag. The result is written straight into lastError rather than
     * through track.
     */
    private suspend fun handleSessionReplacement(failure: RemoteResult.Failure): RemoteResult.Failure {
        // Disconnect realtime before signing out the replaced installation.
        realtime.disconnect()
        auth.signOutReplacedDevice()
        val terminal = failure.copy(
            code = "SESSION_REPLACED",
            message = "This account was signed in on a newer device. This device has been signed out.",
            retryable = false,
            category = "SESSION_REPLACED",
        )
        lastError.value = terminal.diagnostic()
        return terminal
    }

    /**
     * Leaves a session replacement untouched. Any other failure becomes the retryable
     * DEVICE_REGISTRATION_REQUIRED code in the DEVICE_SYNC category, keeping its stage and
     * remaining fields.
     */
    private fun RemoteResult.Failure.asRetryableOwnDeviceWait(): RemoteResult.Failure =
        if (isSessionReplacement()) this else copy(
            code = "DEVICE_REGISTRATION_REQUIRED",
            message = "Securing this device for messaging — the message remains queued",
            retryable = true,
            category = "DEVICE_SYNC",
        )

    /** Keeps delivery-address rejections retryable so the message stays queued. */
    private fun RemoteResult.Failure.asRetryableDeliveryFailure(): RemoteResult.Failure =
        if (code in setOf("RLS_DENIED", "REMOTE_REJECTED", "MESSAGE_SEND_REJECTED", "DEVICE_NOT_FOUND")) {
            // Code and stage are kept; only the message, retryability and category change. Other
            // codes pass through unchanged, so their own retryable flag decides whether
            // syncPendingOutbox marks the row permanent.
            copy(
                message = "Refreshing the secure messaging connection — the message remains queued",
                retryable = true,
                category = "DEVICE_SYNC",
            )
        } else {
            this
        }

    /** Device-fetch failures after which contacts and conversations are refreshed before a retry. */
    private fun RemoteResult.Failure.shouldRefreshDeliveryGraph(): Boolean =
        stage == "DEVICE_FETCH" && code in setOf(
            "REMOTE_REJECTED",
            "RLS_DENIED",
            "DEVICE_NOT_FOUND",
            "DEVICE_RESPONSE_INVALID",
        )

    /**
     * Applied only to the last send attempt, and narrower than the refresh check. DEVICE_NOT_FOUND
     * or DEVICE_RESPONSE_INVALID after a refresh keep their own code and retryability.
     */
    private fun RemoteResult.Failure.asRetryableDeviceWait(): RemoteResult.Failure {
        return if (stage == "DEVICE_FETCH" && code in setOf("REMOTE_REJECTED", "RLS_DENIED")) {
            copy(
                code = "RECIPIENT_DEVICE_SYNC_PENDING",
                message = "Refreshing the recipient device connection — the message remains queued",
                retryable = true,
                category = "DEVICE_SYNC",
            )
        } else {
            this
        }
    }

    /**
     * All three conditions are required, so a retryable rejection, or one from another stage,
     * never rotates the installation id. Example: RLS_DENIED at DEVICE_REGISTER with retryable
     * false rotates; the same code with retryable true does not.
     */
    private fun RemoteResult.Failure.shouldRotateInstallationId(): Boolean =
        !retryable && stage == "DEVICE_REGISTER" && code in setOf(
            "REMOTE_REJECTED",
            "RLS_DENIED",
            "DEVICE_IDENTITY_MISMATCH",
            "DEVICE_RESPONSE_INVALID",
            "DEVICE_SERIALIZATION_MISMATCH",
            "DEVICE_NOT_FOUND",
        )

    /**
     * A Failure stores its diagnostic, and any Success sets lastError to null, so a tracked
     * success hides an earlier error.
     */
    private fun <T> track(result: RemoteResult<T>): RemoteResult<T> {
        lastError.value = (result as? RemoteResult.Failure)?.diagnostic()
        return result
    }
}
