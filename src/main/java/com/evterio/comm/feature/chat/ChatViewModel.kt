/*
 * Backs one chat screen, whose channel id and optional jump-target message id come from saved
 * navigation state. Every observable (channel, messages, attachments, reactions, contact, call
 * history, invites, SOS alerts) is a StateFlow that stays shared for 5 seconds after its last
 * collector leaves. Message, attachment and reaction streams are swapped for empty values while
 * the chat is locked and not granted, so a padlock or biometric unlock shows content without
 * reopening the screen. User actions launch repository calls and report results through one-shot
 * flows that the screen resets with the matching consume method. Init starts a linked-device sync
 * loop, records which messages were unread on opening and keeps the chat marked read.
 */
package com.evterio.comm.feature.chat

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.calls.integration.CallsV2Runtime
import com.evterio.comm.core.callhistory.CallHistoryItem
import com.evterio.comm.core.callhistory.CallHistoryRepository
import com.evterio.comm.core.callhistory.CallType
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.navigation.GlobalErrorBus
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter
import com.evterio.comm.core.presence.PresenceManager
import com.evterio.comm.core.runtime.LiveRuntimeManager
import com.evterio.comm.core.runtime.RuntimeFeature
import com.evterio.comm.core.security.ExternalActivityGuard
import com.evterio.comm.core.security.NormalizedPrivacyGesture
import com.evterio.comm.core.security.PrivacyGestureMatcher
import com.evterio.comm.core.security.PrivacyGesturePurpose
import com.evterio.comm.core.security.PrivacyGestureSample
import com.evterio.comm.core.security.PrivacyGestureStore
import com.evterio.comm.core.security.ProtectedChannelSession
import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.core.settings.ChatPreferences
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.data.repository.AttachmentRepository
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.LockCredentialType
import com.evterio.comm.domain.model.Message
import com.evterio.comm.domain.model.MessageStatus
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.repository.BackendStatus
import com.evterio.comm.domain.repository.CallRemoteDataSource
import com.evterio.comm.domain.repository.ChannelRepository
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.MessageRepository
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.domain.repository.SettingsRepository
import com.evterio.comm.feature.call.integration.CallsOnDemandSupport
import dagger.Lazy
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Log tag for this screen's errors; each message that includes the channel id keeps only its first
 * 8 characters.
 */
private const val TAG = "AnonIncogChat"

/**
 * Lives outside any view model, so a burn started here keeps running after viewModelScope is
 * cancelled on leaving; SupervisorJob stops one failed burn from cancelling later ones.
 */
private val burnOnLeaveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Members marked internal, such as _privacyRevealState and completePrivacyReveal, are reached from
 * other classes in this package, like the lockout helper.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    saved: SavedStateHandle,
    private val channels: ChannelRepository,
    internal val messagesRepo: MessageRepository,
    people: PeopleRepository,
    private val remote: RemoteMessagingRepository,
    private val messageRemote: MessageRemoteDataSource,
    internal val attachmentRepo: AttachmentRepository,
    private val notifications: AnonIncogNotificationCenter,
    private val protectedSession: ProtectedChannelSession,
    private val passcodes: SecurePasscodeStore,
    private val externalActivityGuard: ExternalActivityGuard,
    private val privacyGestureStore: PrivacyGestureStore,
    settingsRepository: SettingsRepository,
    private val chatPreferencesStore: ChatPreferencesStore,
    private val multiDeviceSync: MultiDeviceChatSyncRepository,
    private val calls: CallRemoteDataSource,
    private val presence: PresenceManager,
    private val callHistory: CallHistoryRepository,
    internal val reactionsRepo: MessageReactionsRepository,
    private val callsRuntime: Lazy<CallsV2Runtime>,
    private val callsOnDemandSupport: CallsOnDemandSupport,
    internal val roamTripInvites: RoamTripInvitesRepository,
    internal val contactSosChat: ContactSosChatRepository,
    liveRuntime: LiveRuntimeManager,
) : ViewModel() {
    val runtimeFeatures: StateFlow<Map<String, RuntimeFeature>> = liveRuntime.features
    // Navigation arguments arrive URI-encoded, and a missing one becomes an empty string. A blank
    // channelId turns off loading, syncing, sending and the unlock paths throughout the class.
    val channelId: String = saved.get<String>("channelId").orEmpty()
        .let(Uri::decode)
        .trim()
    // May match either a local message id or a remoteMessageId, because the init lookup checks
    // both.
    val targetMessageId: String = saved.get<String>("messageId").orEmpty()
        .let(Uri::decode)
        .trim()

    // A blank id never queries the repository and goes straight to Unavailable.
    private val channelStateSource: Flow<ChatChannelState> = if (channelId.isBlank()) {
        flowOf(ChatChannelState.Unavailable)
    } else {
        // A null channel and a load error both map to Unavailable, so the screen shows the
        // unavailable state rather than failing.
        channels.channel(channelId)
            .map { channel -> if (channel != null) ChatChannelState.Available(channel) else ChatChannelState.Unavailable }
            .catch { error ->
                Log.e(TAG, "Unable to load channel id=${channelId.take(8)}", error)
                emit(ChatChannelState.Unavailable)
            }
    }
    // Starts as Loading until the repository's first value arrives.
    val channelState: StateFlow<ChatChannelState> = channelStateSource
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ChatChannelState.Loading)

    // Every chat other than this one can receive forwarded messages.
    val forwardTargets: StateFlow<List<Channel>> = channels.channels()
        .map { list ->
            list.filter { it.id != channelId }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val chatPreferences: StateFlow<ChatPreferences> = chatPreferencesStore.observe(channelId)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            ChatPreferences(),
        )
    // True only when the channel is loaded, its preference says locked, and this session has not
    // granted it. Loading and Unavailable count as not protected. The message, attachment and
    // reaction flows below all switch on this value.
    val protectedAccess: StateFlow<Boolean> = combine(
        channelState,
        protectedSession.grantedChannelIds,
        chatPreferences,
    ) { state, granted, prefs ->
        state is ChatChannelState.Available && prefs.locked && state.channel.id !in granted
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // flatMapLatest drops the repository subscription while the chat is protected, emitting an
    // empty list instead, and subscribes again once access is granted. A load error also ends in
    // an empty list.
    val messages: StateFlow<List<Message>> =
        (if (channelId.isBlank()) flowOf(emptyList()) else protectedAccess.flatMapLatest { locked ->
            if (locked) flowOf(emptyList()) else messagesRepo.messages(channelId)
        }.catch { error ->
            Log.e(TAG, "Message load failed id=${channelId.take(8)}", error)
            emit(emptyList())
        })
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    // Same gating as messages. imagePreviewUri reads this cached list, so in a locked chat it
    // finds no attachment.
    val attachments: StateFlow<List<MessageAttachmentEntity>> = (if (channelId.isBlank()) flowOf(emptyList())
    else protectedAccess.flatMapLatest { locked ->
        if (locked) flowOf(emptyList()) else attachmentRepo.observe(channelId)
    }.catch { error ->
        Log.e(TAG, "Attachment load failed id=${channelId.take(8)}", error)
        emit(emptyList())
    }).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    // send refuses new text while this is Sending; the screen returns it to Idle with
    // consumeSendState.
    private val _sendState = MutableStateFlow<ChatSendState>(ChatSendState.Idle)
    val sendState: StateFlow<ChatSendState> = _sendState.asStateFlow()

    // Notice text paired with an error flag, where true marks it as an error;
    // consumeMessageActionNotice clears it.
    internal val _messageActionNotice = MutableStateFlow<Pair<String, Boolean>?>(null)
    val messageActionNotice: StateFlow<Pair<String, Boolean>?> = _messageActionNotice.asStateFlow()

    private val _shareText = MutableStateFlow<String?>(null)
    /** Text of the messages picked for sharing, waiting for the screen to open the share sheet. */
    val shareText: StateFlow<String?> = _shareText.asStateFlow()

    // Set for the length of clearLocalChat so a second clear is ignored while one runs.
    private val _clearChatBusy = MutableStateFlow(false)
    val clearChatBusy: StateFlow<Boolean> = _clearChatBusy.asStateFlow()

    // Preparing blocks both sendAttachment and sendPhotoBatch until the result state is set.
    internal val _attachmentSend = MutableStateFlow<AttachmentSendState>(AttachmentSendState.Idle)
    val attachmentSend: StateFlow<AttachmentSendState> = _attachmentSend.asStateFlow()

    // Working blocks a second openAttachment until Ready, Error or Idle is set.
    private val _attachmentOpen = MutableStateFlow<AttachmentOpenState>(AttachmentOpenState.Idle)
    val attachmentOpen: StateFlow<AttachmentOpenState> = _attachmentOpen.asStateFlow()

    val backend: StateFlow<BackendStatus> = remote.status
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), BackendStatus())
    // Null while the channel is not Available or when no contact id matches; callEvents, the
    // invite and SOS flows, and startCall all read it.
    val contact: StateFlow<InRangeContact?> = channelState.flatMapLatest { state ->
        if (state is ChatChannelState.Available) {
            // A contact matches on the channel's remoteContactId, which holds the local contact id.
            people.contacts().map { contacts ->
                contacts.firstOrNull { contact ->
                    contact.id == state.channel.remoteContactId
                }
            }
        } else flowOf(null)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val contacts: StateFlow<List<InRangeContact>> = people.contacts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    // Stays empty until a contact is found; otherwise this peer's history entries, newest first.
    val callEvents: StateFlow<List<CallHistoryItem>> = combine(
        contact,
        callHistory.events,
    ) { peer, history ->
        if (peer == null) emptyList() else history.filter { item ->
            item.peerUserId == peer.remoteUserId
        }.sortedByDescending { it.createdAt }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // The starting value is a synchronous read of the store, so the screen does not briefly show a
    // hidden chat before the observed preference arrives.
    val privacyHidden: StateFlow<Boolean> = chatPreferences
        .map { it.privacyHidden }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            chatPreferencesStore.read(channelId).privacyHidden,
        )

    // The peer's remote user id while the chat is visible, null otherwise. distinctUntilChanged
    // keeps the invites poll from restarting while that id stays the same.
    val roamInvites: StateFlow<List<RoamTripInvite>> = combine(channelState, contact, protectedAccess, privacyHidden) { state, peer, protectedNow, hidden ->
        peer?.remoteUserId?.takeIf { state is ChatChannelState.Available && !protectedNow && !hidden }
    }.distinctUntilChanged()
        .flatMapLatest { peerId ->
            if (channelId.isBlank() || peerId.isNullOrBlank()) flowOf(emptyList())
            else flow { emitRoamInvites(this@ChatViewModel, peerId) }
                .catch { emit(emptyList()) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Alerts load only while the chat is neither protected nor hidden, with recoveryStarted fixed
    // at false. sosTargetUserId picks the peer id, and the poll restarts only when that id
    // changes.
    val contactSosAlerts: StateFlow<List<ContactSosChatAlert>> = combine(channelState, contact, protectedAccess, privacyHidden) { state, peer, protectedNow, hidden ->
        sosTargetUserId(state, peer, shouldLoadLiveContext = !protectedNow && !hidden, recoveryStarted = false)
    }.distinctUntilChanged().flatMapLatest { peerId ->
        if (channelId.isBlank() || peerId == null) flowOf(emptyList())
        else flow { emitContactSosAlerts(this@ChatViewModel, peerId) }
            .catch { emit(emptyList()) }
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Its typingIndicators flag gates onComposerChanged; Settings() defaults apply until the
    // repository emits.
    val privacySettings: StateFlow<Settings> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Settings())

    // Ids of incoming messages that were unread when the chat first opened. It is captured once in
    // init and is null until then; the mark-read collector waits for it.
    private val _initialUnreadBoundary = MutableStateFlow<InitialUnreadBoundary?>(null)
    val initialUnreadBoundary: StateFlow<InitialUnreadBoundary?> = _initialUnreadBoundary.asStateFlow()

    // The reaction flow is rebuilt only when the conversation id changes.
    val reactionState: StateFlow<MessageReactionsRepository.ConversationReactionState> =
        combine(channelState, protectedAccess) { state, protectedNow ->
            if (protectedNow || state !is ChatChannelState.Available) null
            else state.channel.remoteConversationId
        }
            .distinctUntilChanged()
            .flatMapLatest { conversationId ->
                if (conversationId.isNullOrBlank()) flowOf(MessageReactionsRepository.ConversationReactionState())
                else reactionsRepo.observe(conversationId)
                    .catch { error ->
                        Log.e(TAG, "Message reaction load failed id=${channelId.take(8)}", error)
                        // A failed load falls back to an empty state for that conversation until
                        // the conversation id changes.
                        emit(MessageReactionsRepository.ConversationReactionState())
                    }
            }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                MessageReactionsRepository.ConversationReactionState(),
            )

    // Writable from outside; consumeCallTarget resets it to null.
    val callTarget = MutableStateFlow<String?>(null)

    // True while a padlock PIN is checked; unlockProtectedChannel ignores new codes until it
    // clears.
    private val _padlockSubmitting = MutableStateFlow(false)
    val padlockSubmitting: StateFlow<Boolean> = _padlockSubmitting.asStateFlow()
    private val _padlockError = MutableStateFlow<String?>(null)
    val padlockError: StateFlow<String?> = _padlockError.asStateFlow()
    // Read once at construction and reloaded only by refreshCustomGestureTemplates. A null
    // template means none is stored for that purpose, and matching then fails.
    private var activationGestureTemplate: NormalizedPrivacyGesture? =
        privacyGestureStore.load(PrivacyGesturePurpose.Activate)
    private var revealGestureTemplate: NormalizedPrivacyGesture? =
        privacyGestureStore.load(PrivacyGesturePurpose.Reveal)
    // The lockout helper replaces this whole state after a failed check, so its failures and
    // blockedUntil survive between attempts.
    internal val _privacyRevealState = MutableStateFlow(PrivacyRevealState())
    val privacyRevealState: StateFlow<PrivacyRevealState> = _privacyRevealState.asStateFlow()
    // Raised on each successful reveal, so the screen can react to repeated successes even when
    // the rest of the state is equal.
    private val _privacyRevealSuccessEpoch = MutableStateFlow(0L)
    val privacyRevealSuccessEpoch: StateFlow<Long> = _privacyRevealSuccessEpoch.asStateFlow()
    // Stays Pin until init reads the stored credential type.
    private val _privacyCredentialType = MutableStateFlow(LockCredentialType.Pin)
    val privacyCredentialType: StateFlow<LockCredentialType> =
        _privacyCredentialType.asStateFlow()

    init {
        viewModelScope.launch {
            _privacyCredentialType.value = passcodes.currentType()
        }
        // Housekeeping that runs independently of the channel: consumed attachment copies are
        // cleaned up, and call history is reloaded for callEvents.
        viewModelScope.launch { attachmentRepo.cleanupConsumedCopies() }
        viewModelScope.launch { callHistory.refresh() }
        if (channelId.isNotBlank()) viewModelScope.launch {
            // Pull this chat's state from linked devices every 4 seconds.
            while (true) {
                // runCatching keeps one failed refresh from ending the loop; the loop stops only
                // when viewModelScope is cancelled during the delay.
                runCatching { multiDeviceSync.refreshChat(channelId) }
                delay(4_000)
            }
        }
        if (channelId.isNotBlank()) {
            // Runs during construction, before any flow is collected, so notifications for this
            // chat clear as soon as it opens.
            notifications.clearMessagesForChannel(
                channelId,
                messageId = targetMessageId.takeIf { it.isNotBlank() },
            )
            Log.i("AnonIncogNotification", "stage=chat_notification_cleared channel=${channelId.take(8)}")
        }
        viewModelScope.launch {
            // Wait until the channel is loaded and not locked.
            val available = combine(
                channelState.filterIsInstance<ChatChannelState.Available>(),
                protectedAccess,
            ) { state, protectedNow -> state to protectedNow }
                .first { (_, protectedNow) -> !protectedNow }
                .first
            // The snapshot is taken before markRead below, so it still holds the messages that
            // were unread on opening: incoming ones whose status is neither Read nor Burned. For
            // example, 3 unread incoming messages and 1 outgoing message give a boundary of 3 ids.
            val localMessages = messagesRepo.messages(channelId).first()
            _initialUnreadBoundary.value = InitialUnreadBoundary(
                localMessages
                    .filterNot { it.outgoing || it.status == MessageStatus.Read || it.status == MessageStatus.Burned }
                    .map { it.id },
            )
            if (targetMessageId.isNotBlank()) {
                // The server is polled only when the target is in neither id column, and in a
                // separate coroutine, so the subscribe and mark-read steps below are not held up
                // by the retries.
                if (localMessages.all { it.id != targetMessageId && it.remoteMessageId != targetMessageId }) {
                    viewModelScope.launch {
                        // Missing messages are synced from the server up to 6 times. The wait
                        // between them is 750 ms, and none follows the last, so about 5 × 750 =
                        // 3750 ms of delay at most before "Message unavailable".
                        repeat(6) { attempt ->
                            messageRemote.syncMissingMessages()
                            // Each attempt reads the local list again to see whether the sync
                            // brought the target in.
                            if (messagesRepo.messages(channelId).first().any { it.id == targetMessageId || it.remoteMessageId == targetMessageId }) {
                                _messageActionNotice.value = "Jumped to message" to false
                                return@launch
                            }
                            if (attempt < 5) delay(750L)
                        }
                        _messageActionNotice.value = "Message unavailable" to false
                    }
                }
            }
            // Subscribes to live updates only when the channel has a remote conversation.
            available.channel.remoteConversationId?.let { remote.subscribeToConversation(it) }
            // Marks the chat read, tells linked devices, then refreshes notifications so they
            // match the new read state.
            messagesRepo.markRead(channelId)
            // Share the read state with linked devices.
            multiDeviceSync.pushReadState(channelId, System.currentTimeMillis())
            notifications.refreshMessagesForChannel(channelId)
        }
        // Waits for the boundary so that marking read cannot run before the unread snapshot is
        // taken. After that, each change in message count marks the chat read again unless it is
        // protected at that moment. Changes that keep the count, such as edits, do not trigger it.
        viewModelScope.launch {
            _initialUnreadBoundary.first { it != null }
            messages.map { state -> state.size }
                .distinctUntilChanged()
                .collect { if (!protectedAccess.value) messagesRepo.markRead(channelId) }
        }
    }

    fun unlockProtectedChannel(code: String) {
        // Only a 6-character code is taken, one check at a time, and only for a real channel.
        if (code.length != 6 || _padlockSubmitting.value || channelId.isBlank()) return
        _padlockSubmitting.value = true
        _padlockError.value = null
        viewModelScope.launch {
            // On success the session grant turns protectedAccess false, which starts the message
            // and attachment streams.
            if (passcodes.verifyOrCreate(code)) protectedSession.grant(channelId)
            else _padlockError.value = "Incorrect PIN"
            _padlockSubmitting.value = false
        }
    }

    fun unlockProtectedChannelBiometric() {
        if (channelId.isBlank()) return
        // Grants access without a code and clears any earlier PIN error.
        protectedSession.grant(channelId)
        _padlockError.value = null
    }

    fun setLocked(locked: Boolean) {
        chatPreferencesStore.setLocked(channelId, locked)
        // Removing the lock also revokes the session grant, so turning the lock back on later asks
        // for the PIN again.
        if (!locked) protectedSession.revoke(channelId)
    }

    fun setMuted(muted: Boolean) {
        chatPreferencesStore.setMuted(channelId, muted)
        // Muting also dismisses this chat's current notifications; the change is pushed to linked
        // devices under the "muted" field.
        if (muted) notifications.clearMessagesForChannel(channelId)
        viewModelScope.launch { multiDeviceSync.pushChat(channelId, "muted") }
    }

    // Stored locally only; unlike mute, pin and archive, this setting is not pushed to linked
    // devices.
    fun setScreenshotProtection(enabled: Boolean) =
        chatPreferencesStore.setScreenshotProtection(channelId, enabled)

    fun setPinnedChat(pinned: Boolean) {
        chatPreferencesStore.setPinnedChat(channelId, pinned)
        viewModelScope.launch { multiDeviceSync.pushChat(channelId, "pinned") }
    }

    fun setArchived(archived: Boolean) {
        chatPreferencesStore.setArchived(channelId, archived)
        viewModelScope.launch { multiDeviceSync.pushChat(channelId, "archived") }
    }

    fun setDefaultTimer(timer: DestructTimer) {
        chatPreferencesStore.setDefaultTimer(channelId, timer)
        viewModelScope.launch { multiDeviceSync.pushChat(channelId) }
    }

    // Lowercases the text and checks substrings. Text naming supabase, postgrest, rpc or sql
    // becomes a generic retry message, other text naming backend becomes a connection message, and
    // anything else is shown unchanged. For example, "RPC timeout" matches rpc, and "postgresql"
    // matches sql.
    internal fun userFriendly(raw: String): String {
        val text = raw.lowercase()
        return when {
            "supabase" in text || "postgrest" in text || "rpc" in text || "sql" in text ->
                "Could not complete that action. Please try again."
            "backend" in text -> "Connection unavailable. Please try again."
            else -> raw
        }
    }

    // Elapsed-realtime timestamp of the last typing signal; it starts at 0, so the first signal
    // goes out unless the device booted less than 2.5 s ago.
    private var lastTypingSignalAt = 0L
    /** Sends a typing signal when typing indicators are enabled and the chat has a
     * remote conversation. Throttled; the clear (no text) is always sent. */
    fun onComposerChanged(hasText: Boolean) {
        // Returns without sending when the user turned indicators off or the chat has no remote
        // conversation yet.
        if (!privacySettings.value.typingIndicators) return
        val remoteConversationId = (channelState.value as? ChatChannelState.Available)
            ?.channel?.remoteConversationId.orEmpty()
        if (remoteConversationId.isBlank()) return
        val now = SystemClock.elapsedRealtime()
        // Re-assert active typing at most every 2.5s; always send the clear (no text).
        if (hasText && now - lastTypingSignalAt < 2_500) return
        // Example: text changes at 0, 1000 and 3000 ms send signals at 0 and 3000. A clear at 1200
        // ms is sent and restarts the window, so text at 2000 ms is then dropped.
        lastTypingSignalAt = now
        viewModelScope.launch { presence.setTyping(remoteConversationId, hasText) }
    }

    fun beginExternalActivity() = externalActivityGuard.begin()

    fun prepareCallUi() {
        callsOnDemandSupport.start()
        // 30 minutes
        externalActivityGuard.begin(1_800_000L)
    }

    fun completeExternalActivity() = externalActivityGuard.complete()

    // Returns the Job so a caller can wait for the deletion.
    fun deleteLocal(messageId: String) = viewModelScope.launch {
        messagesRepo.deleteLocal(messageId)
    }

    fun clearLocalChat() {
        // Ignored while a clear is running; the busy flag is raised inside the coroutine and
        // lowered after either outcome.
        if (channelId.isBlank() || _clearChatBusy.value) return
        viewModelScope.launch {
            _clearChatBusy.value = true
            runCatching {
                messagesRepo.clearLocalChat(channelId)
                notifications.refreshMessagesForChannel(channelId)
            }.onSuccess {
                _messageActionNotice.value = "Chat cleared on this device" to false
            }.onFailure { error ->
                Log.e(TAG, "Unable to clear local chat id=${channelId.take(8)}", error)
                _messageActionNotice.value = "Could not clear chat. Please try again." to true
            }
            _clearChatBusy.value = false
        }
    }

    fun deleteForMe(messageIds: Set<String>) {
        if (messageIds.isEmpty()) return
        viewModelScope.launch {
            // Each id is deleted inside its own runCatching, so one error does not stop the rest;
            // the notice is the same either way.
            messageIds.forEach { messageId -> runCatching { messagesRepo.deleteLocal(messageId) } }
            _messageActionNotice.value =
                "Deleted from this device" to false
        }
    }

    fun deleteForEveryone(messageIds: Set<String>) {
        if (messageIds.isEmpty()) return
        viewModelScope.launch {
            var failures = 0
            messageIds.forEach { messageId ->
                val remoteResult = runCatching { messagesRepo.deleteForEveryone(messageId) }.getOrNull()
                if (remoteResult !is RemoteResult.Success) failures++
            }
            _messageActionNotice.value = if (failures == 0) {
                "Deleted for everyone" to false
            } else {
                "Some messages could not be deleted everywhere" to true
            }
        }
    }

    fun editMessage(message: Message, text: String) {
        // Incoming messages are skipped with no notice.
        if (!message.outgoing) return
        viewModelScope.launch {
            when (val result = messagesRepo.edit(message.id, text)) {
                is RemoteResult.Success ->
                    _messageActionNotice.value = "Message edited" to false
                is RemoteResult.Failure ->
                    _messageActionNotice.value = userFriendly(result.message) to true
            }
        }
    }

    fun setMessagesPinned(messageIds: Set<String>, pinned: Boolean) {
        // Pins are stored per channel in preferences and pushed to linked devices; the notice is
        // set at once, without waiting for the push.
        chatPreferencesStore.setMessagesPinned(channelId, messageIds, pinned)
        viewModelScope.launch { multiDeviceSync.pushChat(channelId) }
        _messageActionNotice.value = (if (pinned) "Pinned" else "Unpinned") to false
    }

    fun toggleReaction(message: Message, emoji: String) {
        val conversationId = (channelState.value as? ChatChannelState.Available)
            ?.channel?.remoteConversationId
        val remoteMessageId = message.remoteMessageId
        // A reaction needs both the remote conversation and the message's remote id, so an
        // unsynced message or a local-only chat gets a notice instead. Only a failed toggle
        // produces a notice.
        if (conversationId.isNullOrBlank() || remoteMessageId.isNullOrBlank()) {
            _messageActionNotice.value = "Reaction will be available after the message finishes syncing" to true
            return
        }
        viewModelScope.launch {
            val result = reactionsRepo.toggleReaction(conversationId, remoteMessageId, emoji)
            if (result is RemoteResult.Failure) {
                _messageActionNotice.value = userFriendly(result.message) to true
            }
        }
    }

    fun consumeMessageActionNotice() {
        _messageActionNotice.value = null
    }

    /**
     * Hands the picked messages' text to the share sheet, oldest first and one blank line apart.
     * Messages without text are left out; with none left, a notice says so instead.
     */
    fun shareMessagesBatch(selected: List<Message>) {
        // Example: bodies " hi ", "" and "there" in time order give "hi", a blank line, then
        // "there".
        val text = selected
            .sortedBy { it.timestamp }
            .map { it.body.trim() }
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
        if (text.isEmpty()) {
            _messageActionNotice.value = "No text messages selected to share" to true
            return
        }
        _shareText.value = text
    }

    fun consumeShareText() {
        _shareText.value = null
    }

    fun forwardMessages(targetChannelId: String, selected: List<Message>) {
        // A blank target or this chat itself is ignored.
        if (targetChannelId.isBlank() || targetChannelId == channelId) return
        val texts = selected
            .sortedBy { it.timestamp }
            .mapNotNull { m ->
                val t = m.body.trim()
                if (t.isNotBlank()) t else null
            }
        if (texts.isEmpty()) {
            _messageActionNotice.value = "No text messages selected to forward" to true
            return
        }
        viewModelScope.launch {
            // Forwards only text payloads.
            val timer = DestructTimer.Off
            var failures = 0
            // Texts are sent one at a time in time order, each as a new message with no reply
            // link.
            texts.forEach { text ->
                val result = messagesRepo.send(targetChannelId, text, timer, null)
                // A retryable failure leaves the message queued, to be sent automatically.
                if (result is RemoteResult.Failure && !result.retryable) failures++
            }
            // Example: 2 texts with no permanent failure give "Forwarded 2 messages".
            _messageActionNotice.value = if (failures == 0) {
                (if (texts.size == 1) "Forwarded" else "Forwarded ${texts.size} messages") to false
            } else {
                "Some messages could not be forwarded" to true
            }
        }
    }

    fun send(text: String, timer: DestructTimer, replyToId: String? = null, burnOnLeave: Boolean = false) {
        // Blank text, a blank channel or a send already in flight are ignored. While the channel
        // is still Loading, availableChannel is null and the old-chat check below is skipped.
        if (text.isBlank() || channelId.isBlank() || _sendState.value == ChatSendState.Sending) return
        val availableChannel = (channelState.value as? ChatChannelState.Available)?.channel
        // A direct chat with neither a remote conversation nor a remote contact has no way to
        // reach the peer, so it errors before anything is queued.
        if (availableChannel?.type == ChannelType.Direct &&
            availableChannel.remoteConversationId.isNullOrBlank() &&
            availableChannel.remoteContactId.isNullOrBlank()
        ) {
            _sendState.value = ChatSendState.Error("This old local chat is not connected. Start a new direct chat from Contacts.")
            return
        }
        _sendState.value = ChatSendState.Sending
        viewModelScope.launch {
            // An exception from the repository becomes a non-retryable Failure; cancellation is
            // rethrown so leaving the screen still stops the coroutine.
            val result = runCatching {
                // Burn-on-leave messages are sent as burn-on-read.
                messagesRepo.send(channelId, text, if (burnOnLeave) DestructTimer.OnRead else timer, replyToId)
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                Log.e(TAG, "Local send failed", error)
                RemoteResult.Failure(
                    code = "LOCAL_SEND_FAILED",
                    message = error.message ?: "Message could not be queued",
                    retryable = false
                )
            }
            when (result) {
                is RemoteResult.Success -> {
                    // Clears this device's typing indicator after a successful send.
                    onComposerChanged(false)
                    _sendState.value = ChatSendState.Sent(result.value)
                }
                is RemoteResult.Failure -> _sendState.value = if (result.retryable) {
                    ChatSendState.Queued("Message queued — it will send automatically when you are back online.")
                } else {
                    ChatSendState.Error(userFriendly(result.message))
                }
            }
        }
    }
    fun consumeSendState() { _sendState.value = ChatSendState.Idle }

    /** Burns read messages of this chat once it is left; runs outside the view model scope. */
    fun burnMessagesOnLeave() {
        if (channelId.isBlank()) return
        burnOnLeaveScope.launch { messagesRepo.burnReadMessagesOnLeave(channelId) }
    }

    fun sendAttachment(
        localUri: String,
        displayName: String,
        mimeType: String,
        sizeBytes: Long,
        caption: String,
        timer: DestructTimer,
        replyToId: String?,
        viewOnce: Boolean,
    ) {
        // Preparing stays set until queue returns; then Queued or Error stays until
        // consumeAttachmentSendState.
        if (channelId.isBlank() || _attachmentSend.value is AttachmentSendState.Preparing) return
        _attachmentSend.value = AttachmentSendState.Preparing
        viewModelScope.launch {
            when (
                val result = attachmentRepo.queue(
                    channelId,
                    localUri,
                    displayName,
                    mimeType,
                    sizeBytes,
                    caption,
                    timer,
                    replyToId,
                    viewOnce
                )
            ) {
                is RemoteResult.Success ->
                    _attachmentSend.value = AttachmentSendState.Queued
                is RemoteResult.Failure ->
                    _attachmentSend.value = AttachmentSendState.Error(userFriendly(result.message))
            }
        }
    }

    /** Queues up to 20 photos; every item must be a non-empty image with a local URI. */
    fun sendPhotoBatch(
        photos: List<PhotoBatchItem>,
        caption: String,
        timer: DestructTimer,
        replyToId: String?,
        viewOnce: Boolean,
    ) {
        // An empty batch or one of more than 20 photos is ignored silently, while invalid items
        // instead show a BatchError with 0 queued.
        if (channelId.isBlank() || _attachmentSend.value is AttachmentSendState.Preparing || photos.isEmpty() || photos.size > 20) return
        if (photos.any { !it.mimeType.startsWith("image/") || it.localUri.isBlank() || it.sizeBytes <= 0 }) {
            _attachmentSend.value = AttachmentSendState.BatchError(0, "Select valid photos before sending.")
            return
        }
        _attachmentSend.value = AttachmentSendState.Preparing
        viewModelScope.launch {
            var failures = 0
            // Only the first photo carries the caption, so it appears once for the batch.
            photos.forEachIndexed { index, photo ->
                val result = attachmentRepo.queue(
                    channelId,
                    photo.localUri,
                    photo.displayName,
                    photo.mimeType,
                    photo.sizeBytes,
                    if (index == 0) caption else "",
                    timer,
                    replyToId,
                    viewOnce,
                )
                if (result !is RemoteResult.Success) failures++
            }
            // For example, 3 failures out of 5 give "3 photos could not be sent"; 5 out of 5 give
            // the general failure text. Both batch states carry the number of photos queued.
            _attachmentSend.value = if (failures == 0) AttachmentSendState.BatchQueued(photos.size)
            else AttachmentSendState.BatchError(
                photos.size - failures,
                if (failures == photos.size) "Photo send failed. Check the connection and try again."
                else "$failures photos could not be sent. Check the connection and try again.",
            )
        }
    }

    fun consumeAttachmentSendState() {
        _attachmentSend.value = AttachmentSendState.Idle
    }

    /** Preview URI for an image attachment that is not view-once and at most 20 MB;
     * `null` otherwise or when it cannot be opened. */
    suspend fun imagePreviewUri(attachmentId: String): String? {
        // Looks only in the attachments already loaded into the flow, so it returns null before
        // they load or while the chat is locked. The 20 MB limit is 20,971,520 bytes.
        val attachment = attachments.value.firstOrNull { it.id == attachmentId } ?: return null
        if (attachment.viewOnce || !attachment.mimeType.startsWith("image/") || attachment.sizeBytes > 20L * 1024 * 1024) return null
        // A Failure result also gives null.
        return (attachmentRepo.openAttachment(attachmentId, true) as? RemoteResult.Success)?.value?.uri
    }

    fun openAttachment(attachmentId: String) {
        if (attachmentId.isBlank() || _attachmentOpen.value is AttachmentOpenState.Working) return
        _attachmentOpen.value = AttachmentOpenState.Working(attachmentId)
        viewModelScope.launch {
            // An ATTACHMENT_DOWNLOAD_QUEUED failure returns to Idle with no error shown; any other
            // failure shows the friendly message.
            when (val result = attachmentRepo.openAttachment(attachmentId)) {
                is RemoteResult.Success -> _attachmentOpen.value = AttachmentOpenState.Ready(
                    attachmentId = result.value.attachmentId,
                    uri = result.value.uri,
                    mimeType = result.value.mimeType,
                    viewOnce = result.value.viewOnce
                )
                is RemoteResult.Failure -> _attachmentOpen.value =
                    if (result.code == "ATTACHMENT_DOWNLOAD_QUEUED") AttachmentOpenState.Idle
                    else AttachmentOpenState.Error(userFriendly(result.message))
            }
        }
    }

    fun consumeAttachmentOpenState() {
        _attachmentOpen.value = AttachmentOpenState.Idle
    }

    fun markViewOnceConsumed(attachmentId: String) {
        viewModelScope.launch { attachmentRepo.markViewOnceConsumed(attachmentId) }
    }

    fun cleanupViewOnceAttachment(attachmentId: String) {
        viewModelScope.launch { attachmentRepo.cleanupViewOnceAttachment(attachmentId) }
    }

    fun retry(messageId: String): Job = viewModelScope.launch {
        messagesRepo.retry(messageId)
    }

    fun setPrivacyHidden(active: Boolean) {
        chatPreferencesStore.setPrivacyHidden(channelId, active)
        // Turning hiding off also resets the reveal state to its defaults, dropping any failure
        // count, lockout or error.
        if (!active) _privacyRevealState.value = PrivacyRevealState()
    }

    fun customGestureMatches(sample: PrivacyGestureSample, forReveal: Boolean): Boolean {
        val template = if (forReveal) revealGestureTemplate else activationGestureTemplate
        // The template is chosen by forReveal; a missing template never matches.
        return template?.let { PrivacyGestureMatcher.matches(it, sample) } == true
    }

    fun refreshCustomGestureTemplates() {
        activationGestureTemplate = privacyGestureStore.load(PrivacyGesturePurpose.Activate)
        revealGestureTemplate = privacyGestureStore.load(PrivacyGesturePurpose.Reveal)
    }

    fun verifyPrivacyPin(pin: String) = verifyPrivacyCredential { passcodes.verifyPin(pin) }

    fun verifyPrivacyPattern(pattern: String) = verifyPrivacyCredential { passcodes.verifyPattern(pattern) }

    // Reveals directly, with no credential check and no lockout state involved.
    fun revealPrivacyWithBiometric() = completePrivacyReveal()

    fun clearPrivacyRevealError() {
        _privacyRevealState.update { it.copy(error = null) }
    }

    // Shared success path for the credential, biometric and lockout-helper reveals: it unhides the
    // chat and raises the success epoch.
    internal fun completePrivacyReveal() {
        setPrivacyHidden(false)
        _privacyRevealSuccessEpoch.value += 1L
    }

    // Refuses while a check runs. While blocked, it reports the seconds left, rounded up, so 1001
    // ms left reads as 2 seconds. Otherwise it marks the state submitting and runs the check in a
    // coroutine.
    private fun verifyPrivacyCredential(verify: suspend () -> Boolean) {
        val before = _privacyRevealState.value
        val now = System.currentTimeMillis()
        if (before.submitting) return
        if (before.blockedUntil > now) {
            val remainingSeconds = ((before.blockedUntil - now + 999L) / 1000L).coerceAtLeast(1L)
            _privacyRevealState.update { it.copy(error = "Try again in $remainingSeconds seconds.") }
            return
        }
        _privacyRevealState.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            if (verify()) {
                completePrivacyReveal()
            } else {
                // On this path a failed check only clears submitting and sets the error; it
                // records no failure count or lockout time.
                _privacyRevealState.update { it.copy(submitting = false, error = "Incorrect PIN") }
            }
        }
    }

    /** Starts an outgoing call to the chat's contact if it is trusted. */
    fun startCall(callType: CallType) {
        val target = contact.value
        val remoteUserId = target?.remoteUserId
        // A call needs a non-blank remote user id and Trusted status; anything else shows a global
        // error instead.
        if (!remoteUserId.isNullOrBlank() && target.trustStatus == TrustStatus.Trusted) {
            callsOnDemandSupport.start()
            callsRuntime.get().requestStartOutgoing(remoteUserId, ContactIdentity.primary(target))
            return
        }
        GlobalErrorBus.show("Calling is available for trusted direct contacts")
    }

    // Voice-call shortcut for startCall.
    fun call() = startCall(CallType.VOICE)

    /** Calls the peer of a call history entry back. */
    fun callBack(event: CallHistoryItem) {
        val peer = contact.value
        callsOnDemandSupport.start()
        // Dials the entry's peerUserId and labels it with the loaded contact's primary identity,
        // or with the entry's peerName when no contact is loaded.
        callsRuntime.get().requestStartOutgoing(event.peerUserId, peer?.let(ContactIdentity::primary) ?: event.peerName)
    }

    fun consumeCallTarget() { callTarget.value = null }
}
