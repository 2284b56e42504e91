/*
 * Keeps one Supabase realtime channel per signed-in user open while the app is in the foreground,
 * and turns row changes on many public tables into local syncs and notifications. connect() builds
 * the channel under a mutex, starts one collector per table flow, subscribes with a timeout, then
 * runs an initial sync. Any failure tears the channel down and hands off to scheduleReconnect,
 * which waits with exponential backoff and calls connect() again. A status observer started at
 * construction maps the client's realtime status onto the exposed state, and a fallback loop
 * periodically reconciles messages and nudges reconnects. disconnect() sets a flag that stops
 * reconnects, the fallback loop and status handling until the next connect.
 */
package com.evterio.comm.data.remote

import android.util.Log
import com.evterio.comm.core.callwake.AppForegroundTracker
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter
import com.evterio.comm.core.runtime.LiveRuntimeManager
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.dao.PairingRequestDao
import com.evterio.comm.domain.model.RealtimeState
import com.evterio.comm.domain.repository.ContactRemoteDataSource
import com.evterio.comm.domain.repository.ConversationRemoteDataSource
import com.evterio.comm.domain.repository.DeviceRemoteDataSource
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.PairingRemoteDataSource
import com.evterio.comm.domain.repository.RealtimeConnectionManager
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The connection fields below are read and written both from connect/disconnect under the mutex
 * and from coroutines in the private scope, such as the status observer, the reconnect job and the
 * fallback loop.
 */
@Singleton
class SupabaseRealtimeConnectionManager @Inject constructor(
    internal val client: SupabaseClient,
    internal val auth: SupabaseAuthManager,
    internal val messages: MessageRemoteDataSource,
    private val recentMessages: RecentMessageReconciler,
    private val pairing: PairingRemoteDataSource,
    internal val contacts: ContactRemoteDataSource,
    internal val conversations: ConversationRemoteDataSource,
    internal val devices: DeviceRemoteDataSource,
    private val configuration: SupabaseConfigurationValidator,
    private val messageDao: MessageDao,
    private val pairingRequestDao: PairingRequestDao,
    private val notificationCenter: AnonIncogNotificationCenter,
    internal val diagnostics: SafeDiagnostics,
    internal val liveRuntime: LiveRuntimeManager,
) : RealtimeConnectionManager {
    /**
     * SupervisorJob keeps one failing collector or loop from cancelling its siblings, and the
     * handler records anything that escapes a launched coroutine.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            diagnostics.recordException("realtime_scope", throwable)
        },
    )
    /**
     * Serializes connect() and disconnect(); cleanupChannelLocked is only called while this is
     * held.
     */
    private val mutex = Mutex()
    /**
     * Serializes message syncs, so the unread counts taken before and after one sync are not mixed
     * with another sync's changes.
     */
    private val messageSyncMutex = Mutex()
    /**
     * Keeps a contact sync and its conversation sync from interleaving with another event's pair.
     */
    private val contactSyncMutex = Mutex()
    /**
     * Asked before each message sync with the message id and the current time; a false answer
     * skips that sync entirely.
     */
    private val messageSyncGate = RealtimeMessageSyncGate()
    /**
     * The status observer, connect, scheduleReconnect and disconnect all write this, while callers
     * only see the read-only view below.
     */
    internal val _state = MutableStateFlow(RealtimeState.Disconnected)
    override val state: StateFlow<RealtimeState> = _state.asStateFlow()
    /**
     * Non-null only between channel creation in connect() and cleanup; the status observer ignores
     * client statuses while it is null.
     */
    internal var channel: RealtimeChannel? = null
    /**
     * One job per table flow of the current channel, cancelled together in cleanupChannelLocked.
     */
    private var collectors: List<Job> = emptyList()
    /**
     * While this job is active, scheduleReconnect returns without starting another.
     */
    private var reconnectJob: Job? = null
    private var fallbackSyncJob: Job? = null
    /**
     * Counts consecutive reconnect attempts and drives both the backoff exponent and the forced
     * auth refresh. It is reset by a CONNECTED status, a successful subscribe or disconnect().
     */
    private var reconnectAttempt = 0

    /**
     * Set by disconnect() and cleared by connect() only after configuration, auth and user id
     * checks pass; while set, status events, reconnects and the fallback loop stop.
     */
    internal var explicitlyDisconnected = false

    /**
     * Set when a connect failure needs a token refresh or after repeated reconnect attempts.
     * connect() passes it to ensureAuthenticated and clears it only after auth succeeds.
     */
    @Volatile
    private var forceAuthRefreshOnReconnect = false
    /**
     * Used to drop repeated pairing events by an id:status key.
     */
    internal val deduplicator = RealtimeEventDeduplicator()

    init {
        // Runs for the life of the scope, independent of any one channel.
        scope.launch {
            client.realtime.status.collect { status ->
                if (explicitlyDisconnected) return@collect
                when (status) {
                    // Connected is only reported while a channel exists, so a socket connection
                    // alone never claims the subscription is up.
                    Realtime.Status.CONNECTED -> {
                        if (channel != null) {
                            _state.value = RealtimeState.Connected
                            reconnectJob = null
                            reconnectAttempt = 0
                        }
                    }
                    Realtime.Status.CONNECTING -> if (channel != null) _state.value = RealtimeState.Connecting
                    // In the background a drop is only reported as Disconnected; reconnecting
                    // waits for a later connect(). In the foreground a reconnect is scheduled.
                    Realtime.Status.DISCONNECTED -> {
                        if (channel != null) {
                            if (!AppForegroundTracker.isForeground()) {
                                _state.value = RealtimeState.Disconnected
                                diagnostics.record("realtime", "status disconnected while background")
                            } else {
                                _state.value = RealtimeState.Reconnecting
                                diagnostics.record("realtime", "status disconnected")
                                scheduleReconnect()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each early return leaves explicitlyDisconnected unchanged and schedules no reconnect; only a
     * failure after channel creation leads to a retry.
     */
    override suspend fun connect() {
        mutex.withLock {
            if (!AppForegroundTracker.isForeground()) {
                // A channel that is still up keeps its state (the status observer and the
                // background stop report its end); only a missing one is reported Disconnected.
                if (channel == null) _state.value = RealtimeState.Disconnected
                diagnostics.record("realtime", "connect deferred; app background")
                return
            }
            // Missing configuration is the only precondition reported as Failed rather than
            // Disconnected.
            if (!configuration.configured) {
                _state.value = RealtimeState.Failed
                Log.w(Tag, "connect skipped: Supabase configuration missing")
                return
            }
            // Read once, so the AUTH_REFRESH_FAILED record below matches the attempt actually
            // made.
            val forceRefresh = forceAuthRefreshOnReconnect
            // On failure the flag stays set, so the next connect() forces a refresh again.
            if (!auth.ensureAuthenticated(forceRefresh)) {
                _state.value = RealtimeState.Disconnected
                if (forceRefresh) {
                    diagnostics.record("realtime", "AUTH_REFRESH_FAILED")
                }
                Log.w(Tag, "connect skipped: authenticated session unavailable")
                return
            }
            forceAuthRefreshOnReconnect = false
            val current = channel
            // A channel whose client is CONNECTED makes connect() a no-op; any other status means
            // the old channel is removed before a new one is built.
            if (current != null) {
                val status = client.realtime.status.value
                if (status == Realtime.Status.CONNECTED) return
                diagnostics.record("realtime", "stale channel removed before reconnect")
                cleanupChannelLocked()
            }
            // The user id becomes part of the topic and filters audience events, so a null or
            // blank id stops the connect.
            val currentUser = auth.remoteUserId()
            if (currentUser.isNullOrBlank()) {
                _state.value = RealtimeState.Disconnected
                Log.w(Tag, "connect skipped: authenticated user id unavailable")
                return
            }
            // Cleared here so the status observer, reconnects and the fallback loop resume after
            // an earlier disconnect().
            explicitlyDisconnected = false
            // Starts the fallback loop only if none is already running.
            ensureFallbackMessageSync()
            _state.value = RealtimeState.Connecting
            Log.i(Tag, "connecting user=${currentUser.take(8)}")
            // For a user id "abc" the topic is "inrange-user-abc", so each user gets a separate
            // channel.
            val topic = "inrange-user-$currentUser"
            val newChannel = client.realtime.channel(topic)
            // Stored before subscribing, so the status observer already treats CONNECTING and
            // DISCONNECTED statuses as belonging to this channel.
            channel = newChannel
            // Catches every failure inside, including the subscribe timeout, and routes it to the
            // cleanup and reconnect path below.
            runCatching {
                client.realtime.connect()
                // All change flows are set up on the channel before subscribe() is called below,
                // so their filters are part of the subscription.
                val messageInserts = newChannel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") { table = "messages" }
                val messageUpdates = newChannel.postgresChangeFlow<PostgresAction.Update>(schema = "public") { table = "messages" }
                // Deletions and receipts are separate insert-only tables whose rows point at a
                // message through message_id.
                val messageDeletions = newChannel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") { table = "message_deletions" }
                val messageReceipts = newChannel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") { table = "message_receipts" }
                val pairingInserts = newChannel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") { table = "pairing_requests" }
                val pairingUpdates = newChannel.postgresChangeFlow<PostgresAction.Update>(schema = "public") { table = "pairing_requests" }
                val contactInserts = newChannel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") { table = "contacts" }
                val contactUpdates = newChannel.postgresChangeFlow<PostgresAction.Update>(schema = "public") { table = "contacts" }
                val hubContactInserts = newChannel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") { table = "hub_contacts" }
                val hubContactUpdates = newChannel.postgresChangeFlow<PostgresAction.Update>(schema = "public") { table = "hub_contacts" }
                val memberInserts = newChannel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") { table = "conversation_members" }
                val trustInserts = newChannel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") { table = "contact_device_trust" }
                val trustUpdates = newChannel.postgresChangeFlow<PostgresAction.Update>(schema = "public") { table = "contact_device_trust" }
                val deviceInserts = newChannel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") { table = "devices" }
                val deviceUpdates = newChannel.postgresChangeFlow<PostgresAction.Update>(schema = "public") { table = "devices" }
                val audienceInserts = newChannel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") { table = "comms_update_audience" }
                val runtimeFeatureInserts = newChannel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") { table = "app_runtime_features" }
                val runtimeFeatureUpdates = newChannel.postgresChangeFlow<PostgresAction.Update>(schema = "public") { table = "app_runtime_features" }
                // Collectors are launched before subscribing, so events that arrive right after
                // the subscription is confirmed already have a consumer.
                collectors = listOf(
                    scope.launch {
                        // A row without an id passes null, which makes syncMessagesAndNotify
                        // reconcile recent messages instead of syncing one message.
                        messageInserts.collectEvents { action ->
                            syncMessagesAndNotify(action.record["id"]?.jsonPrimitive?.contentOrNull)
                        }
                    },
                    scope.launch {
                        messageUpdates.collectEvents { action ->
                            syncMessagesAndNotify(action.record["id"]?.jsonPrimitive?.contentOrNull)
                        }
                    },
                    scope.launch {
                        // Deletions and receipts resync only the referenced message and raise no
                        // notification; rows without message_id are ignored.
                        messageDeletions.collectEvents { action ->
                            action.record["message_id"]?.jsonPrimitive?.contentOrNull?.let { messages.syncMessage(it) }
                        }
                    },
                    scope.launch {
                        messageReceipts.collectEvents { action ->
                            action.record["message_id"]?.jsonPrimitive?.contentOrNull?.let { messages.syncMessage(it) }
                        }
                    },
                    scope.launch {
                        // The key joins id and status, for example "42:accepted", so the same
                        // request seen again with a new status is handled again. A row missing
                        // both fields gives "null:null".
                        pairingInserts.collectEvents { action ->
                            val id = action.record["id"]?.jsonPrimitive?.contentOrNull
                            val status = action.record["status"]?.jsonPrimitive?.contentOrNull
                            // The pairing sync also resyncs contacts and conversations inside
                            // handlePairingChange.
                            handlePairingChange(currentUser, "$id:$status")
                        }
                    },
                    scope.launch {
                        pairingUpdates.collectEvents { action ->
                            val id = action.record["id"]?.jsonPrimitive?.contentOrNull
                            val status = action.record["status"]?.jsonPrimitive?.contentOrNull
                            handlePairingChange(currentUser, "$id:$status")
                        }
                    },
                    scope.launch { contactInserts.collectEvents { syncContactGraph(currentUser) } },
                    scope.launch { contactUpdates.collectEvents { syncContactGraph(currentUser) } },
                    scope.launch { hubContactInserts.collectEvents { syncContactGraph(currentUser) } },
                    scope.launch { hubContactUpdates.collectEvents { syncContactGraph(currentUser) } },
                    scope.launch { memberInserts.collectEvents { syncContactGraph(currentUser) } },
                    scope.launch { trustInserts.collectEvents { devices.trustedDevices(currentUser) } },
                    scope.launch { trustUpdates.collectEvents { devices.trustedDevices(currentUser) } },
                    scope.launch { deviceInserts.collectEvents { devices.trustedDevices(currentUser) } },
                    scope.launch { deviceUpdates.collectEvents { devices.trustedDevices(currentUser) } },
                    scope.launch {
                        // Audience rows for other users are skipped, and only a row with an
                        // update_id raises a contact-update notification.
                        audienceInserts.collectEvents { action ->
                            if (action.record["user_id"]?.jsonPrimitive?.contentOrNull != currentUser) return@collectEvents
                            action.record["update_id"]?.jsonPrimitive?.contentOrNull?.let { notifyContactUpdate(it) }
                        }
                    },
                    scope.launch { runtimeFeatureInserts.collectEvents { liveRuntime.refresh() } },
                    scope.launch { runtimeFeatureUpdates.collectEvents { liveRuntime.refresh() } },
                )
                // Waits up to 15 seconds for the subscription; a timeout throws and lands in
                // onFailure like any other error.
                withTimeout(SUBSCRIBE_TIMEOUT_MS) {
                    newChannel.subscribe(blockUntilSubscribed = true)
                }
                _state.value = RealtimeState.Connected
                reconnectJob = null
                reconnectAttempt = 0
                diagnostics.record("realtime", "connected")
                Log.i(Tag, "connected user=${currentUser.take(8)}")
                // initialSync catches its own failures, so a failed initial sync never reaches
                // onFailure after Connected was set.
                initialSync(currentUser)
            }.onFailure { throwable ->
                Log.e(Tag, "connect failed: ${throwable.javaClass.simpleName}")
                // An auth rejection makes the next connect() force a token refresh; other errors
                // are recorded as exceptions.
                if (RealtimeFailurePolicy.requiresAuthRefresh(throwable)) {
                    forceAuthRefreshOnReconnect = true
                    diagnostics.record("realtime", "REALTIME_AUTH_REJECTED")
                } else {
                    diagnostics.recordException("realtime_connect", throwable)
                }
                // Cleanup runs first so channel is null before the reconnect. scheduleReconnect
                // may then replace Failed with Disconnected if the app is in the background or
                // auth is not ready.
                cleanupChannelLocked()
                _state.value = RealtimeState.Failed
                scheduleReconnect()
            }
        }
    }

    /**
     * The flag is set first, so a reconnect job finishing its delay or the fallback loop sees it
     * and stops even if they are not cancelled in time.
     */
    override suspend fun disconnect() = mutex.withLock {
        explicitlyDisconnected = true
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectAttempt = 0
        forceAuthRefreshOnReconnect = false
        fallbackSyncJob?.cancel()
        fallbackSyncJob = null
        cleanupChannelLocked()
        _state.value = RealtimeState.Disconnected
    }

    // Periodic message sync that covers missed realtime events and nudges reconnects while offline.
    private fun ensureFallbackMessageSync() {
        // Only one fallback loop runs at a time.
        if (fallbackSyncJob?.isActive == true) return
        fallbackSyncJob = scope.launch {
            // The loop ends only on disconnect() or cancellation of the scope.
            while (isActive && !explicitlyDisconnected) {
                if (!AppForegroundTracker.isForeground()) {
                    diagnostics.record("realtime", "fallback paused; app background")
                    delay(BACKGROUND_WAIT_INTERVAL_MS)
                    continue
                }
                if (!auth.readyForRemoteWork()) {
                    diagnostics.record("realtime", "fallback paused; auth not ready")
                    delay(AUTH_WAIT_INTERVAL_MS)
                    continue
                }
                // Waits 5 minutes between syncs while Connected and 30 seconds otherwise, so
                // recovery is polled more often.
                delay(
                    if (_state.value == RealtimeState.Connected) {
                        FALLBACK_CONNECTED_SYNC_INTERVAL_MS
                    } else {
                        FALLBACK_RECOVERY_SYNC_INTERVAL_MS
                    },
                )
                // Rechecked after the wait, since the app may have gone to the background or auth
                // may have lapsed meanwhile.
                if (AppForegroundTracker.isForeground() && auth.readyForRemoteWork()) {
                    runCatching {
                        syncMessagesAndNotify(remoteMessageId = null)
                    }.onFailure { failure ->
                        diagnostics.recordException("realtime_fallback_sync", failure)
                        Log.w(Tag, "fallback message sync failed: ${failure.javaClass.simpleName}")
                    }

                    // For example, after a failed connect the state is Failed, so 30 seconds later
                    // this asks for a reconnect, which does nothing if one is already pending.
                    if (_state.value != RealtimeState.Connected && !explicitlyDisconnected) {
                        scheduleReconnect()
                    }
                }
            }
        }
    }

    /**
     * Collects one table's realtime events. A handler that fails is recorded and the collector goes
     * on, so later events for that table are still handled while the channel stays connected.
     */
    private suspend fun <T> Flow<T>.collectEvents(handle: suspend (T) -> Unit) = collect { event ->
        try {
            handle(event)
        } catch (failure: Throwable) {
            // Rethrows if the collector itself was cancelled, so cancellation is not recorded as
            // an event failure and does not keep the loop going.
            currentCoroutineContext().ensureActive()
            diagnostics.recordException("realtime_event", failure)
        }
    }

    /**
     * The unread count is read before and after the sync under the lock, and notifications follow
     * only a rise.
     */
    internal suspend fun syncMessagesAndNotify(remoteMessageId: String?) {
        messageSyncMutex.withLock {
            if (!messageSyncGate.shouldSync(remoteMessageId, System.currentTimeMillis())) return
            val unreadBefore = messageDao.unreadIncomingCount()
            // A blank id is treated like null and reconciles recent messages instead of one
            // message.
            if (!remoteMessageId.isNullOrBlank()) messages.syncMessage(remoteMessageId) else recentMessages.reconcile()
            notifyUnreadIncrease(unreadBefore, remoteMessageId)
        }
    }

    /**
     * Shares the sync lock but skips the gate, so it always runs.
     */
    private suspend fun syncMissingMessagesAndNotify() {
        messageSyncMutex.withLock {
            val unreadBefore = messageDao.unreadIncomingCount()
            messages.syncMissingMessages()
            notifyUnreadIncrease(unreadBefore, remoteMessageId = null)
        }
    }

    /**
     * Nothing is shown unless the unread count rose, for example from 3 to 5. Then either the one
     * affected channel or every unread channel is notified.
     */
    private suspend fun notifyUnreadIncrease(unreadBefore: Int, remoteMessageId: String?) {
        val unreadAfter = messageDao.unreadIncomingCount()
        if (unreadAfter <= unreadBefore) return
        // The id may not resolve to a local message after the sync, and then every channel with
        // unread messages is notified instead.
        val message = remoteMessageId?.let { messageDao.getByRemoteId(it) }
        if (message == null) {
            messageDao.unreadChannelIds().forEach { channelId ->
                val newestUnread = messageDao.recentUnreadIncoming(channelId, 1).firstOrNull()
                if (newestUnread != null) {
                    notificationCenter.showNewMessages(
                        messageDao.unreadIncomingCountForChannel(channelId),
                        channelId,
                        newestUnread.id,
                    )
                }
            }
            diagnostics.record("notifications", "message notifications reconciled")
            return
        }
        notificationCenter.showNewMessages(
            messageDao.unreadIncomingCountForChannel(message.channelId),
            message.channelId,
            message.id,
        )
        diagnostics.record("notifications", "conversation message notification refreshed")
    }

    internal suspend fun syncContactGraph(currentUserId: String) {
        contactSyncMutex.withLock {
            // Contacts are synced before conversations on every call.
            contacts.syncContacts(currentUserId)
            conversations.syncConversations(currentUserId)
        }
    }

    /**
     * Only new incoming pending requests are announced: a pending count going from 1 to 3 shows 2.
     */
    internal suspend fun handlePairingChange(currentUserId: String, key: String) {
        if (!deduplicator.accept("pairing:$key")) return
        val before = pairingRequestDao.incomingPendingCount()
        pairing.syncRequests(currentUserId)
        contacts.syncContacts(currentUserId)
        conversations.syncConversations(currentUserId)
        val after = pairingRequestDao.incomingPendingCount()
        if (after > before) notificationCenter.showPairingRequests(after - before)
    }

    internal suspend fun notifyContactUpdate(updateId: String) {
        // Fetches the 50 most recent updates and picks the one with this id that is not the user's
        // own. A failed call or no match returns without notifying.
        val update = runCatching {
            client.postgrest.rpc("list_contact_updates_v1", buildJsonObject { put("p_limit", 50) })
                .decodeList<RealtimeContactUpdate>()
                .firstOrNull { it.id == updateId && !it.own }
        }.getOrNull() ?: return
        notificationCenter.showContactUpdate(update.id, update.authorDisplayName)
    }

    /**
     * Each step runs on its own, so a failed recent-message reconcile does not skip the runtime
     * refresh or the device refresh. A device failure is not recorded.
     */
    private suspend fun initialSync(currentUserId: String) {
        runCatching { recentMessages.reconcile() }
            .onFailure { failure -> diagnostics.recordException("realtime_initial_recent_sync", failure) }
        runCatching { liveRuntime.refresh() }
            .onFailure { failure -> diagnostics.recordException("realtime_initial_live_runtime", failure) }
        runCatching {
            devices.trustedDevices(currentUserId)
        }
    }

    /**
     * Only one reconnect job is pending at a time. Background or unready auth sets Disconnected
     * and schedules nothing until a later connect() or fallback pass.
     */
    internal fun scheduleReconnect() {
        if (explicitlyDisconnected) return
        if (reconnectJob?.isActive == true) return
        if (!AppForegroundTracker.isForeground()) {
            _state.value = RealtimeState.Disconnected
            diagnostics.record("realtime", "reconnect paused; app background")
            return
        }
        if (!auth.readyForRemoteWork()) {
            _state.value = RealtimeState.Disconnected
            diagnostics.record("realtime", "reconnect paused; auth not ready")
            return
        }
        reconnectJob = scope.launch {
            // With a 2 s base the waits are 2, 4, 8, 16, 32 s for attempts 1 to 5. From attempt 6
            // on the exponent stays at 5, giving 64 s, which is capped to 60 s.
            reconnectAttempt += 1
            val attempt = reconnectAttempt
            val boundedAttempt = (attempt - 1).coerceIn(0, RECONNECT_MAX_EXPONENT)
            // From the second consecutive attempt onward the next connect() forces an auth
            // refresh.
            if (attempt >= AUTH_REFRESH_RECONNECT_ATTEMPT) {
                forceAuthRefreshOnReconnect = true
            }
            // Exponential backoff, capped.
            val delayMs = (RECONNECT_BASE_DELAY_MS * (1L shl boundedAttempt)).coerceAtMost(RECONNECT_MAX_DELAY_MS)
            diagnostics.record("realtime", "reconnect attempt=$attempt authRefresh=$forceAuthRefreshOnReconnect")
            delay(delayMs)
            // A disconnect() during the wait ends the job without connecting.
            if (explicitlyDisconnected) return@launch
            // Cleared before connect(), because this job is still active while connect() runs, and
            // a failing connect() could otherwise not schedule the next attempt.
            reconnectJob = null
            _state.value = RealtimeState.Reconnecting
            connect()
        }
    }

    /**
     * The fields are detached first, so nothing else sees the old channel. Collector cancellation
     * and channel removal then run under NonCancellable so they finish even if the caller is
     * cancelled; a removal error is ignored.
     */
    private suspend fun cleanupChannelLocked() {
        val oldCollectors = collectors
        collectors = emptyList()
        val oldChannel = channel
        channel = null
        withContext(NonCancellable) {
            oldCollectors.forEach { it.cancel() }
            if (oldChannel != null) {
                runCatching { client.realtime.removeChannel(oldChannel) }
            }
        }
    }

    companion object {
        private const val Tag = "AnonIncogRealtime"
        private const val RECONNECT_BASE_DELAY_MS = 2_000L
        private const val RECONNECT_MAX_DELAY_MS = 60_000L
        /**
         * Limits the backoff doubling to 2^5 times the base delay, before the 60 s cap is applied.
         */
        private const val RECONNECT_MAX_EXPONENT = 5
        private const val AUTH_REFRESH_RECONNECT_ATTEMPT = 2
        /**
         * Interval of the fallback message sync while Connected.
         */
        private const val FALLBACK_CONNECTED_SYNC_INTERVAL_MS = 300_000L
        /**
         * Interval of the fallback sync and reconnect nudge while not Connected.
         */
        private const val FALLBACK_RECOVERY_SYNC_INTERVAL_MS = 30_000L
        private const val AUTH_WAIT_INTERVAL_MS = 60_000L
        private const val BACKGROUND_WAIT_INTERVAL_MS = 300_000L
        private const val SUBSCRIBE_TIMEOUT_MS = 15_000L
    }
}
