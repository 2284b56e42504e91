package com.evterio.comm.feature.alerts

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.callhistory.CallHistoryRepository
import com.evterio.comm.core.crossapp.CrossAppAlertPolicyStore
import com.evterio.comm.core.crossapp.CrossAppApps
import com.evterio.comm.core.crossapp.CrossAppEvent
import com.evterio.comm.core.crossapp.CrossAppNotificationPolicy
import com.evterio.comm.core.crossapp.CrossAppPriority
import com.evterio.comm.core.crossapp.CrossAppRecipientTransition
import com.evterio.comm.core.crossapp.SharedPreferencesCrossAppAlertPolicyPersistence
import com.evterio.comm.core.crossapp.SupabaseCrossAppAlertsRepository
import com.evterio.comm.core.update.AppRelease
import com.evterio.comm.core.update.AppUpdateManager
import com.evterio.comm.core.update.UpdateAction
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.local.dao.PairingRequestDao
import com.evterio.comm.data.local.entity.ChannelEntity
import com.evterio.comm.data.local.entity.ContactEntity
import com.evterio.comm.data.local.entity.OutboxMessageEntity
import com.evterio.comm.data.local.entity.PairingRequestEntity
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.trustStatusOf
import com.evterio.comm.domain.repository.BackendStatus
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The alert centre: pending connection requests, unread chats, queued messages, missed calls, a
 * ready app update and the cross-app events the alert policy lets through. Read, dismissed and
 * badge-seen ids live in the "ircomm_alert_center" preferences that HomeViewModel counts its badge
 * from, and the local ids are built the same way, so both agree on what is still new.
 */
@HiltViewModel
class AlertsViewModel @Inject constructor(
    channelDao: ChannelDao,
    contactDao: ContactDao,
    pairingRequestDao: PairingRequestDao,
    outboxDao: OutboxMessageDao,
    private val remote: RemoteMessagingRepository,
    supabase: SupabaseClient,
    private val callHistory: CallHistoryRepository,
    private val updateManager: AppUpdateManager,
    @ApplicationContext context: Context,
) : ViewModel() {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val crossAppRepository = SupabaseCrossAppAlertsRepository(supabase)
    internal val crossAppPolicies = CrossAppAlertPolicyStore(SharedPreferencesCrossAppAlertPolicyPersistence(context))

    private val dismissedIds = MutableStateFlow(storedIds(KEY_DISMISSED))
    private val _readAlertIds = MutableStateFlow(storedIds(KEY_READ))
    val readAlertIds: StateFlow<Set<String>> = _readAlertIds.asStateFlow()

    val backend: StateFlow<BackendStatus> = remote.status
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), BackendStatus())

    private val appUpdate = MutableStateFlow<AppRelease?>(null)
    private val crossAppEvents = MutableStateFlow<List<CrossAppEvent>>(emptyList())
    /**
     * The policy store is read directly by the cross-app step; this snapshot is taken on each
     * refresh so a changed policy rebuilds the list.
     */
    private val policies = MutableStateFlow(policySnapshot())

    private val generated = combine(
        channelDao.observeAll(),
        pairingRequestDao.observeAll(),
        outboxDao.observePending(),
        contactDao.observeAll(),
        callHistory.events,
    ) { channels, pairings, queued, contacts, calls ->
        generatedWithCalls(localAlerts(channels, pairings, queued), calls, contacts, channels)
    }

    /**
     * Highest priority first, then newest; dismissed ids never appear.
     */
    val alerts: StateFlow<List<AlertCenterItem>> = combine(
        generated,
        appUpdate,
        crossAppEvents,
        policies,
        dismissedIds,
    ) { generated, release, events, snapshot, dismissed ->
        val withUpdate = generatedWithAppUpdate(alerts(generated, dismissed), release)
        CrossAppAlertMerger(this)(withUpdate, events, snapshot)
            .filterNot { it.id in dismissed }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        refresh()
    }

    /**
     * Reconnects the backend, then reloads every remote source; each source that fails keeps what
     * it showed before.
     */
    fun retryBackend() = viewModelScope.launch {
        remote.reconnectBackend()
        refresh()
    }

    fun markRead(id: String) {
        _readAlertIds.value = store(KEY_READ, _readAlertIds.value + id)
    }

    fun dismiss(id: String) {
        dismissedIds.value = store(KEY_DISMISSED, dismissedIds.value + id)
    }

    /**
     * Dismisses exactly the alerts shown; ones that arrive later stay.
     */
    fun dismissAll(items: List<AlertCenterItem>) {
        if (items.isEmpty()) return
        dismissedIds.value = store(KEY_DISMISSED, dismissedIds.value + items.map { it.id })
    }

    /**
     * Takes the shown alerts off the home badge and, when missed calls are among them, marks those
     * calls seen too, which clears the chats badge.
     */
    fun markBadgeSeen(items: List<AlertCenterItem>) {
        store(KEY_BADGE_SEEN, storedIds(KEY_BADGE_SEEN) + items.map { it.id })
        if (items.any { it.call != null }) {
            viewModelScope.launch { callHistory.markIncomingMissedSeen() }
        }
    }

    fun acknowledge(event: CrossAppEvent) = viewModelScope.launch {
        crossAppRepository.transition(event, CrossAppRecipientTransition.ACKNOWLEDGED)
            .onSuccess { refreshCrossApp() }
    }

    /**
     * Builds the domain contact that ContactIdentity.primary needs for the display name.
     */
    internal fun domain(entity: ContactEntity) = InRangeContact(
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

    private fun refresh() {
        viewModelScope.launch { callHistory.refresh() }
        viewModelScope.launch { refreshCrossApp() }
        viewModelScope.launch {
            // A failed check keeps the release already known; a current app clears it.
            when (val result = updateManager.check()) {
                is RemoteResult.Success -> appUpdate.value = (result.value as? UpdateAction.Available)?.release
                is RemoteResult.Failure -> Unit
            }
        }
    }

    private suspend fun refreshCrossApp() {
        crossAppRepository.refresh().onSuccess { crossAppEvents.value = it }
        policies.value = policySnapshot()
    }

    private fun policySnapshot() = CrossAppPolicySnapshot(
        nav = crossAppPolicies.mode(CrossAppApps.NAV),
        evac = crossAppPolicies.mode(CrossAppApps.EVAC),
        survival = crossAppPolicies.mode(CrossAppApps.SURVIVAL),
        criticalOverride = crossAppPolicies.criticalOverrideEnabled(),
    )

    private fun storedIds(key: String): Set<String> = preferences.getStringSet(key, emptySet())?.toSet().orEmpty()

    // Stores a copy, since SharedPreferences must not be handed a set it already holds.
    private fun store(key: String, ids: Set<String>): Set<String> {
        preferences.edit().putStringSet(key, ids.toSet()).apply()
        return ids
    }

    companion object {
        private const val PREFERENCES = "ircomm_alert_center"
        private const val KEY_DISMISSED = "dismissed"
        private const val KEY_READ = "read"
        private const val KEY_BADGE_SEEN = "badge_seen"

        /**
         * An item's own priority when it sets one; otherwise its severity in hundreds, so a missed
         * call (250) sits between warnings and critical alerts and an app update (125) above plain
         * information.
         */
        fun alertPriority(item: AlertCenterItem): Int =
            if (item.priority > 0) item.priority else when (item.severity) {
                AlertSeverity.Critical -> 300
                AlertSeverity.Warning -> 200
                AlertSeverity.Info -> 100
            }

        /**
         * Age of an epoch-millisecond time in the largest whole unit: "just now", "5m ago", "3h
         * ago", "2d ago". A time in the future reads as just now.
         */
        fun relativeAge(epochMs: Long, now: Long = System.currentTimeMillis()): String {
            val minutes = (now - epochMs).coerceAtLeast(0L) / 60_000L
            return when {
                minutes < 1L -> "just now"
                minutes < 60L -> "${minutes}m ago"
                minutes < 24L * 60L -> "${minutes / 60L}h ago"
                else -> "${minutes / (24L * 60L)}d ago"
            }
        }

        /**
         * A cross-app event as an alert, titled and worded the way its notification is, so a
         * preview the event does not allow stays hidden here too.
         */
        fun crossAppAlert(event: CrossAppEvent): AlertCenterItem {
            val presentation = CrossAppNotificationPolicy.presentation(event)
            return AlertCenterItem(
                id = "cross-app:${event.eventId}",
                title = presentation.title,
                detail = presentation.body,
                severity = when (event.priority) {
                    CrossAppPriority.CRITICAL -> AlertSeverity.Critical
                    CrossAppPriority.HIGH -> AlertSeverity.Warning
                    CrossAppPriority.NORMAL, CrossAppPriority.LOW -> AlertSeverity.Info
                },
                route = "crossAppAlert/${event.eventId}",
                timestamp = event.createdAtEpochMs,
                crossApp = event,
            )
        }

        /**
         * Incoming pending connection requests, chats with unread messages and messages still in
         * the outbox. The ids carry the changing state, as HomeViewModel's do, so a dismissed
         * alert comes back once that state moves on (a new unread count, another attempt).
         */
        internal fun localAlerts(
            channels: List<ChannelEntity>,
            pairings: List<PairingRequestEntity>,
            queued: List<OutboxMessageEntity>,
        ): List<AlertCenterItem> = buildList {
            pairings.filter { it.direction == "Incoming" && it.status == "Pending" }.forEach { request ->
                add(
                    AlertCenterItem(
                        id = "pairing:${request.id}",
                        title = "CONNECTION REQUEST",
                        detail = "Someone wants to connect. Review the request in People.",
                        severity = AlertSeverity.Warning,
                        route = "people",
                        timestamp = request.createdAt,
                    )
                )
            }
            channels.filter { it.unread > 0 }.forEach { channel ->
                val route = "chat?channelId=${channel.id}"
                add(
                    AlertCenterItem(
                        id = "unread:${channel.id}:${channel.unread}",
                        title = "UNREAD · ${channel.name.uppercase()}",
                        detail = if (channel.unread == 1) "1 new message" else "${channel.unread} new messages",
                        severity = AlertSeverity.Info,
                        route = route,
                        timestamp = channel.lastRemoteSyncAt ?: channel.createdAt,
                        messageRoute = route,
                    )
                )
            }
            queued.forEach { entry ->
                add(
                    AlertCenterItem(
                        id = "outbox:${entry.id}:${entry.attempts}:${entry.lastErrorCode.orEmpty()}",
                        title = "MESSAGE QUEUED",
                        detail = "Attempt ${entry.attempts}" + (entry.lastErrorCode?.let { " · $it" } ?: ""),
                        severity = AlertSeverity.Warning,
                        route = "queue",
                        timestamp = entry.createdAt,
                    )
                )
            }
        }
    }
}
