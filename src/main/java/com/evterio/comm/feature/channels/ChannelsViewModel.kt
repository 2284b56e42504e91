/*
 * Backs a chat list screen by turning repository and DAO streams into StateFlows that stay live
 * for 5 seconds after the last collector leaves. On creation it starts a backend reconnect,
 * reported through syncState, and a loop that pulls multi-device chat state every 5 seconds.
 * Archive, mute and pin toggles write to the preference store and then push to other devices.
 * Opening a contact creates a direct chat and reports it through one-shot flows that the UI clears
 * with the consume methods.
 */
package com.evterio.comm.feature.channels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.callhistory.CallHistoryRepository
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.core.settings.ChatPreferences
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.repository.ChannelRepository
import com.evterio.comm.domain.repository.MessageRepository
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.domain.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import java.net.UnknownHostException
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ChannelsViewModel @Inject constructor(
    private val channelRepository: ChannelRepository,
    peopleRepository: PeopleRepository,
    private val identity: LocalIdentityManager,
    private val chatPreferences: ChatPreferencesStore,
    private val multiDeviceSync: MultiDeviceChatSyncRepository,
    private val settingsRepository: SettingsRepository,
    private val backend: RemoteMessagingRepository,
    private val callHistory: CallHistoryRepository,
    private val messageRepository: MessageRepository,
    messageDao: MessageDao,
) : ViewModel() {

    /**
     * Holds the running refresh coroutine so that refreshChats can ignore calls while one is still
     * active.
     */
    private var syncJob: kotlinx.coroutines.Job? = null

    /**
     * Both channels and latestMessagePreviewByChannel start from this flow, and each stateIn
     * collects it on its own.
     */
    private val channelFlow: Flow<List<Channel>> = channelRepository.channels()

    /**
     * WhileSubscribed(5_000) keeps the upstream running for 5 seconds after the last collector
     * stops, so a short gap such as a rotation does not restart it.
     */
    val channels: StateFlow<List<com.evterio.comm.domain.model.Channel>> = channelFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val contacts: StateFlow<List<InRangeContact>> = peopleRepository.trustedContacts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val showMessagePreviews: StateFlow<Boolean> = settingsRepository.settings
        .map { it.showMessagePreview }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val unseenMissedCalls: StateFlow<Int> = callHistory.unseenMissed
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    /**
     * If two rows share a channelId, associate keeps the later row's timestamp.
     */
    val latestActivityByChannel = messageDao.observeLatestActivity()
        .map { rows -> rows.associate { it.channelId to it.latestTimestamp } }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyMap(),
        )
    /**
     * flatMapLatest drops the old per-channel message flows whenever the channel list changes.
     * combine emits only after every channel's flow has emitted once. The preview is the last
     * message's body, or "" if the list is empty or the body is null, so channels A with [m1, m2]
     * and B with [] give {A: m2.body, B: ""}. An empty channel list maps straight to an empty map.
     */
    val latestMessagePreviewByChannel = channelFlow
        .flatMapLatest { channels ->
            if (channels.isEmpty()) flowOf(emptyMap()) else combine(
                channels.map { channel ->
                    messageRepository.messages(channel.id).map { messages ->
                        channel.id to (messages.lastOrNull()?.body.orEmpty())
                    }
                }
            ) { previews -> previews.toMap() }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyMap(),
        )
    private val _syncState = MutableStateFlow<ConversationSyncState>(ConversationSyncState.Idle)
    val syncState = _syncState.asStateFlow()

    init {
        refreshChats()
        viewModelScope.launch { callHistory.refresh() }
        // Periodically pull chat state from other devices.
        viewModelScope.launch {
            // The loop ends only when viewModelScope is cancelled and delay throws. runCatching
            // keeps one failed pull from stopping later pulls.
            while (true) {
                runCatching { multiDeviceSync.refreshAll() }
                delay(5_000)
            }
        }
    }

    fun refreshChats() {
        // A second call during a refresh, including the 1.2 second Success display below, returns
        // without starting anything.
        if (syncJob?.isActive == true) return
        syncJob = viewModelScope.launch {
            _syncState.value = ConversationSyncState.Syncing

            // An exception from reconnect sets Offline or Error and leaves the coroutine, so the
            // call history refresh below is skipped.
            val result = try {
                backend.reconnectBackend()
            } catch (e: Throwable) {
                _syncState.value = if (e.isOfflineFailure()) {
                    ConversationSyncState.Offline
                } else {
                    // The error text is cut to 100 characters, with a fixed fallback when the
                    // exception has no message.
                    ConversationSyncState.Error(e.message?.take(100) ?: "Could not sync conversations")
                }
                return@launch
            }
            // Runs after any reconnect that returns a result, whether Success or Failure, and its
            // errors are ignored.
            runCatching { callHistory.refresh() }

            when (result) {
                is RemoteResult.Success -> {
                    runCatching { multiDeviceSync.refreshAll(forceEntitlement = true) }
                    _syncState.value = ConversationSyncState.Success
                    // Success shows for 1.2 seconds and then falls back to Idle, unless something
                    // else changed the state in the meantime.
                    kotlinx.coroutines.delay(1_200)
                    if (_syncState.value == ConversationSyncState.Success) {
                        _syncState.value = ConversationSyncState.Idle
                    }
                }
                is RemoteResult.Failure -> {
                    _syncState.value = if (result.isOfflineFailure()) {
                        ConversationSyncState.Offline
                    } else {
                        ConversationSyncState.Error(result.message.take(100))
                    }
                }
            }
        }
    }

    /**
     * Matches substrings without regard to case, so code "net_timeout" becomes "NET_TIMEOUT" and
     * counts as offline, as does the message "Device offline".
     */
    private fun RemoteResult.Failure.isOfflineFailure(): Boolean {
        val normalizedCode = code.uppercase()
        val normalizedMessage = message.lowercase()
        return normalizedCode.contains("TIMEOUT") ||
            normalizedCode.contains("NETWORK") ||
            normalizedCode.contains("OFFLINE") ||
            normalizedMessage.contains("check your network") ||
            normalizedMessage.contains("network unavailable") ||
            normalizedMessage.contains("offline")
    }

    /**
     * Walks at most 5 links of the cause chain, so a RuntimeException that wraps an IOException
     * matches on the second step. Once a cause is null, the remaining checks fail.
     */
    private fun Throwable.isOfflineFailure(): Boolean {
        var cause: Throwable? = this
        repeat(5) {
            if (cause is UnknownHostException || cause is IOException) return true
            cause = cause?.cause
        }
        return false
    }
    /**
     * preferences() returns a one-time snapshot, so collectors can treat a change in this value as
     * a cue to read it again.
     */
    val preferenceRevision: StateFlow<Long> = chatPreferences.observeRevision().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        0
    )
    fun preferences(channelId: String): ChatPreferences = chatPreferences.read(channelId)
    /**
     * Flips the stored value, then pushes the field name "archived" to other devices. Mute and pin
     * below follow the same pattern.
     */
    fun toggleArchive(channelId: String) {
        val next = !chatPreferences.read(channelId).archived
        chatPreferences.setArchived(channelId, next)
        viewModelScope.launch { multiDeviceSync.pushChat(channelId, "archived") }
    }
    /**
     * Unlike archive, mute and pin, the lock change is only written locally and is not pushed to
     * other devices.
     */
    fun toggleLock(channelId: String) = chatPreferences.setLocked(channelId, !chatPreferences.read(channelId).locked)
    fun toggleMute(channelId: String) {
        val next = !chatPreferences.read(channelId).muted
        chatPreferences.setMuted(channelId, next)
        viewModelScope.launch { multiDeviceSync.pushChat(channelId, "muted") }
    }

    fun togglePin(channelId: String) {
        val next = !chatPreferences.read(channelId).pinnedChat
        chatPreferences.setPinnedChat(channelId, next)
        viewModelScope.launch { multiDeviceSync.pushChat(channelId, "pinned") }
    }

    /**
     * Holds the id of a newly opened direct chat until the UI calls consumeOpenedChannel.
     */
    private val _openedChannel = MutableStateFlow<String?>(null)
    val openedChannel = _openedChannel.asStateFlow()

    /**
     * Non-null while a direct chat is being created, and also serves as the guard against a second
     * open.
     */
    private val _openingContactId = MutableStateFlow<String?>(null)
    val openingContactId = _openingContactId.asStateFlow()

    private val _searchError = MutableStateFlow<String?>(null)
    val searchError = _searchError.asStateFlow()

    fun openContact(contact: InRangeContact) {
        // Only one contact can be opened at a time, and taps during an open are ignored.
        if (_openingContactId.value != null) return
        _openingContactId.value = contact.id
        _searchError.value = null

        viewModelScope.launch {
            runCatching {
                val peer = ContactIdentity.primary(contact)
                val localIdentity = identity.getOrCreate()
                // A null channel id from createDirect becomes a failure with a fixed message.
                channelRepository.createDirect(
                    name = peer,
                    ownerId = localIdentity.userId,
                    contactId = contact.id,
                ) ?: error("Could not open direct chat.")
            }.onSuccess { channelId ->
                chatPreferences.setLocked(channelId, false)
                // The new chat is unlocked and gets the default disappearing timer from the first
                // settings value before its id is published.
                chatPreferences.setDefaultTimer(channelId, settingsRepository.settings.first().defaultDisappearingTimer)
                _openedChannel.value = channelId
            }.onFailure { e ->
                _searchError.value = e.message ?: "Could not open direct chat."
            }
            // Cleared after both success and failure, which lets another contact be opened.
            _openingContactId.value = null
        }
    }

    fun consumeOpenedChannel() { _openedChannel.value = null }
    fun consumeSearchError() { _searchError.value = null }
    /**
     * Launches the deletion and returns the Job at once, without waiting for it to finish.
     */
    fun delete(id: String) = viewModelScope.launch { channelRepository.delete(id) }
}
