/*
 * Exposes state for a dashboard view: the dashboard, identity, backend status, three channel lists
 * and an alert count, built from repository and DAO flows and shared while collected. Contact
 * updates, contact activity and app release info come from Supabase RPCs or the update manager,
 * and are loaded in init and again on each refresh call. Dismissed and badge-seen alert IDs live
 * in shared preferences; a listener registered in init and removed in onCleared copies them into
 * flows. Init also starts a loop that syncs multi-device chats every five seconds until the scope
 * is cancelled.
 */
package com.evterio.comm.feature.home

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository
import com.evterio.comm.core.update.AppRelease
import com.evterio.comm.core.update.AppUpdateManager
import com.evterio.comm.core.update.UpdateAction
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.local.dao.PairingRequestDao
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.Dashboard
import com.evterio.comm.domain.repository.BackendStatus
import com.evterio.comm.domain.repository.ChannelRepository
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.feature.updates.ContactUpdate
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@HiltViewModel
class HomeViewModel @Inject constructor(
    repo: ChannelRepository,
    identityManager: LocalIdentityManager,
    private val remote: RemoteMessagingRepository,
    private val multiDeviceSync: MultiDeviceChatSyncRepository,
    private val supabase: SupabaseClient,
    channelDao: ChannelDao,
    pairingRequestDao: PairingRequestDao,
    outboxDao: OutboxMessageDao,
    messageDao: MessageDao,
    private val updateManager: AppUpdateManager,
    @ApplicationContext context: Context
) : ViewModel() {
    /**
     * The placeholder Dashboard shows until the repository emits; WhileSubscribed(5_000) keeps the
     * upstream running for five seconds after the last collector leaves, so a quick resubscribe
     * does not restart it.
     */
    val dashboard: StateFlow<Dashboard> = repo.dashboard()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Dashboard(0, 0, "Loading", 0))
    val identity = identityManager.identity.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val backend = remote.status.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), BackendStatus())
    private val _activeUpdates = MutableStateFlow<List<ContactUpdate>>(emptyList())
    val activeUpdates: StateFlow<List<ContactUpdate>> = _activeUpdates.asStateFlow()
    val updateRefreshing = MutableStateFlow(false)
    private val appUpdateRelease = MutableStateFlow<AppRelease?>(null)
    val availableUpdate: StateFlow<AppRelease?> = appUpdateRelease.asStateFlow()
    private val _contactActivity = MutableStateFlow<List<ContactActivityUpdate>>(emptyList())
    val contactActivity: StateFlow<List<ContactActivityUpdate>> = _contactActivity.asStateFlow()
    val activityRefreshing = MutableStateFlow(false)
    /**
     * The care card shown under the own Stories. Nothing in this build loads care data (there is
     * no care RPC and no care route), so it stays null and the card never shows.
     */
    val myCareHomeCard: StateFlow<MyCareHomeCard?> = MutableStateFlow<MyCareHomeCard?>(null).asStateFlow()
    /**
     * Only PrivateGroup channels, ordered by lowercased name so case does not split the sort.
     */
    val teamChannels: StateFlow<List<Channel>> = repo.channels().map { channels ->
        channels
            .filter { it.type == ChannelType.PrivateGroup }
            .sortedBy { it.name.lowercase() }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Channels with unread messages come first, then newest first by lastRemoteSyncAt, falling
     * back to createdAt when null. For example, B with 2 unread created at 50 sorts before A with
     * 0 unread synced at 100.
     */
    val directChannels: StateFlow<List<Channel>> = repo.channels().map { channels ->
        channels
            .filter { it.type == ChannelType.Direct }
            .sortedWith(compareByDescending<Channel> { it.unread > 0 }.thenByDescending { it.lastRemoteSyncAt ?: it.createdAt })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Keeps only channels that have at least one stored message and are not CommunityAnnouncement,
     * uses the same order as directChannels, and caps the list at six.
     */
    val recentChannels: StateFlow<List<Channel>> = combine(
        repo.channels(),
        messageDao.observeChannelIdsWithMessages()
    ) { channels, activeIds ->
        val active = activeIds.toHashSet()
        channels
            .filter { it.id in active && it.type != ChannelType.CommunityAnnouncement }
            .sortedWith(compareByDescending<Channel> { it.unread > 0 }.thenByDescending { it.lastRemoteSyncAt ?: it.createdAt })
            .take(6)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val alertPreferences = context.getSharedPreferences("ircomm_alert_center", Context.MODE_PRIVATE)
    /**
     * A null set from preferences becomes an empty set.
     */
    private val dismissedAlertIds = MutableStateFlow(alertPreferences.getStringSet("dismissed", emptySet())?.toSet().orEmpty())
    private val badgeSeenAlertIds = MutableStateFlow(alertPreferences.getStringSet("badge_seen", emptySet())?.toSet().orEmpty())
    /**
     * Keeps both flows current when any code writes these keys; changes to other keys are ignored.
     */
    private val alertPreferenceListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        when (key) {
            "dismissed" -> dismissedAlertIds.value = preferences.getStringSet("dismissed", emptySet())?.toSet().orEmpty()
            "badge_seen" -> badgeSeenAlertIds.value = preferences.getStringSet("badge_seen", emptySet())?.toSet().orEmpty()
        }
    }
    /**
     * Alert IDs embed the changing counts, so unread:7:3 becomes unread:7:4 when a message arrives
     * and counts again even if the older ID was dismissed. remote.status is combined only to
     * re-run the block on status changes; its value is unused.
     */
    private val localAlertIds = combine(
        channelDao.observeAll(),
        pairingRequestDao.observeAll(),
        outboxDao.observePending(),
        remote.status
    ) { channels, pairings, queued, _ ->
        buildList {
            pairings.filter { it.direction == "Incoming" && it.status == "Pending" }.forEach { add("pairing:${it.id}") }
            channels.filter { it.unread > 0 }.forEach { add("unread:${it.id}:${it.unread}") }
            queued.forEach { add("outbox:${it.id}:${it.attempts}:${it.lastErrorCode.orEmpty()}") }
        }
    }
    /**
     * Adds one app-update ID when a release is known, drops duplicates, then counts IDs that are
     * neither dismissed nor badge-seen. For example, [pairing:1, unread:2:3] plus release 42 gives
     * three IDs; with pairing:1 dismissed the count is 2.
     */
    val activeAlertCount: StateFlow<Int> = combine(
        localAlertIds,
        appUpdateRelease,
        dismissedAlertIds,
        badgeSeenAlertIds
    ) { ids, update, dismissed, badgeSeen ->
        (ids + listOfNotNull(update?.let { "app-update:${it.versionCode}" }))
            .distinct()
            .count { it !in dismissed && it !in badgeSeen }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    init {
        // Registered before the first refreshes so preference changes made from now on reach the
        // flows.
        alertPreferences.registerOnSharedPreferenceChangeListener(alertPreferenceListener)
        refreshUpdates()
        refreshContactActivity()
        refreshAppUpdate()
        viewModelScope.launch {
            // Refresh multi-device chat state every five seconds; failures are ignored and retried on the next pass.
            while (true) {
                runCatching { multiDeviceSync.refreshAll() }
                delay(5_000L)
            }
        }
    }

    override fun onCleared() {
        // Removing the listener stops preferences from calling into a cleared view model.
        alertPreferences.unregisterOnSharedPreferenceChangeListener(alertPreferenceListener)
        super.onCleared()
    }

    fun refreshAppUpdate() = viewModelScope.launch {
        // A success that is not Available sets the release to null and clears any earlier one; a
        // failure keeps the last value.
        when (val result = updateManager.check()) {
            is RemoteResult.Success -> appUpdateRelease.value = (result.value as? UpdateAction.Available)?.release
            is RemoteResult.Failure -> Unit
        }
    }

    fun refreshUpdates() = viewModelScope.launch {
        // Skips the call while a refresh is running. The check and the set come before any
        // suspension, so two quick calls cannot both pass on the main dispatcher.
        if (updateRefreshing.value) return@launch
        updateRefreshing.value = true
        runCatching {
            supabase.postgrest.rpc("list_contact_updates_v1", buildJsonObject { put("p_limit", 100) }).decodeList<ContactUpdate>()
        }.onSuccess { _activeUpdates.value = it.distinctBy { update -> update.id } }
        // Reset whether the RPC succeeded or failed, because runCatching keeps errors from
        // skipping this line.
        updateRefreshing.value = false
    }

    fun markUpdateSeen(update: ContactUpdate) = viewModelScope.launch {
        // Own updates and ones already seen make no network call.
        if (update.own || update.seen) return@launch
        runCatching {
            supabase.postgrest.rpc("mark_comms_update_seen_v1", buildJsonObject { put("p_update_id", update.id) })
        }.onSuccess {
            // Only the local copy is marked seen, and only after the RPC succeeds; nothing is
            // fetched again.
            _activeUpdates.value = _activeUpdates.value.map { existing ->
                if (existing.id == update.id) existing.copy(seen = true) else existing
            }
        }
    }

    fun refreshContactActivity() = viewModelScope.launch {
        if (activityRefreshing.value) return@launch
        activityRefreshing.value = true
        runCatching {
            supabase.postgrest.rpc("list_contact_activity_v1", buildJsonObject { put("p_limit", 20) })
                .decodeList<ContactActivityUpdate>()
        }.onSuccess { item -> _contactActivity.value = item.distinctBy { it.id }.take(20) }
        activityRefreshing.value = false
    }

    /**
     * Reconnecting is left to the remote repository; its result reaches callers only through
     * backend.
     */
    fun retry() = viewModelScope.launch { remote.reconnectBackend() }
}
