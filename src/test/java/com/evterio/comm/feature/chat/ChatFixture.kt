/*
 * Builds the shared setup for the chat tests. It wires a chat view model to a real local database,
 * real preferences and a real attachment store, and pairs it with a message repository that
 * records every call and returns results the test scripts. View-model work is launched on the main
 * dispatcher and runs only when the Robolectric main looper is idled, so tests act on vm and then
 * call settleUntil. The result fields of ScriptedMessages can be swapped between calls to script
 * successes, refusals and thrown errors, and HeldSend and burnGate keep a suspend open until the
 * test completes a deferred. Every fixture must be closed after its test so its collectors, view
 * models and database are released.
 */
package com.evterio.comm.feature.chat

import android.content.Context
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelStore
import com.evterio.comm.app.DependencyModule
import com.evterio.comm.calls.integration.CallsV2Runtime
import com.evterio.comm.core.FakeSettingsRepository
import com.evterio.comm.core.callhistory.CallHistoryRepository
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter
import com.evterio.comm.core.notifications.MessageAlertLedger
import com.evterio.comm.core.presence.PresenceManager
import com.evterio.comm.core.runtime.LiveRuntimeManager
import com.evterio.comm.core.security.ExternalActivityGuard
import com.evterio.comm.core.security.PrivacyGestureStore
import com.evterio.comm.core.security.ProtectedChannelSession
import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository
import com.evterio.comm.core.testSupabaseClient
import com.evterio.comm.core.unreached
import com.evterio.comm.data.remote.ChatTranslationClient
import com.evterio.comm.data.remote.GroupManagementRemote
import com.evterio.comm.data.remote.IncomingReadCursorStore
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseConfigurationValidator
import com.evterio.comm.data.repository.AttachmentRepository
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.Message
import com.evterio.comm.domain.model.MessageStatus
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.repository.BackendStatus
import com.evterio.comm.domain.repository.ChannelRepository
import com.evterio.comm.domain.repository.CryptoManager
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.MessageRepository
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.feature.call.integration.CallsOnDemandSupport
import dagger.Lazy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import org.robolectric.Shadows.shadowOf

/**
 * The one channel id that every fixture message, the saved-state handle and directChannel use.
 */
internal const val CHANNEL_ID = "chan-1"

/** Runs the main looper until done() holds; the view models launch on the main dispatcher. */
internal fun settleUntil(done: () -> Boolean) {
    // The 10 second wall-clock limit turns a condition that never holds into a failed check
    // instead of a test that hangs.
    val deadline = System.currentTimeMillis() + 10_000
    // done is evaluated before any idle, so a condition that already holds returns without running
    // the looper; settleUntil { true } therefore never pumps anything.
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for the chat" }
        // Runs every task queued on the main looper so far, which is where the view models'
        // coroutines resume.
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives work on other threads, such as a database write or an HTTP
        // exchange, time to post its result back before done is checked again.
        Thread.sleep(5)
    }
}

/**
 * Builds a message in CHANNEL_ID; outgoing picks the sender, "You" for own messages or "peer-user"
 * for received ones, which matches the remoteUserId of the fixture's contact.
 */
internal fun message(
    id: String,
    body: String = "text $id",
    timestamp: Long = 1_000L,
    outgoing: Boolean = true,
    status: MessageStatus = MessageStatus.Sent,
) = Message(id, CHANNEL_ID, if (outgoing) "You" else "peer-user", body, timestamp, outgoing, status)

/**
 * The local message store the chat talks to: every call is recorded, and the results are scripts
 * the test sets. Calls arrive from the main thread and from the burn-on-leave scope.
 */
internal class ScriptedMessages : MessageRepository {
    // One recorded send with all its arguments, so a test can compare a whole call with a single
    // equals.
    data class Sent(val channelId: String, val text: String, val timer: DestructTimer, val replyToId: String?)

    // What messages() returns for any channel id; setting its value changes the list the chat
    // observes.
    val stored = MutableStateFlow<List<Message>>(emptyList())
    // Copy-on-write lists let the test thread read a list while another thread appends, without a
    // ConcurrentModificationException.
    val sent = CopyOnWriteArrayList<Sent>()
    val retried = CopyOnWriteArrayList<String>()
    val edited = CopyOnWriteArrayList<Pair<String, String>>()
    val deletedLocal = CopyOnWriteArrayList<String>()
    val deletedForEveryone = CopyOnWriteArrayList<String>()
    val burned = CopyOnWriteArrayList<String>()

    // The default reply numbers the id by the count of recorded sends; send records before calling
    // this, so the first send gets local-1 and the second local-2.
    var sendResult: suspend (text: String) -> RemoteResult<String> = { RemoteResult.Success("local-${sent.size}") }
    var editResult: RemoteResult<Unit> = RemoteResult.Success(Unit)
    // Receives each message id, so a test can fail some ids and not others; it may also throw, and
    // the exception then reaches the caller of deleteForEveryone.
    var deleteForEveryoneResult: (String) -> RemoteResult<Unit> = { RemoteResult.Success(Unit) }
    // Ids in this set make deleteLocal throw before anything is recorded, so a failing id never
    // shows up in deletedLocal.
    var deleteLocalFails: Set<String> = emptySet()

    override fun messages(channelId: String): Flow<List<Message>> = stored

    override suspend fun send(channelId: String, text: String, timer: DestructTimer, replyToId: String?): RemoteResult<String> {
        // The send is recorded before the scripted result is awaited, so a send held by HeldSend
        // already counts in sent.
        sent += Sent(channelId, text, timer, replyToId)
        return sendResult(text)
    }

    override suspend fun retry(messageId: String): RemoteResult<Unit> {
        retried += messageId
        return RemoteResult.Success(Unit)
    }

    override suspend fun edit(messageId: String, text: String): RemoteResult<Unit> {
        edited += messageId to text
        return editResult
    }

    override suspend fun deleteLocal(messageId: String) {
        if (messageId in deleteLocalFails) error("disk full")
        deletedLocal += messageId
    }

    override suspend fun deleteForEveryone(messageId: String): RemoteResult<Unit> {
        deletedForEveryone += messageId
        return deleteForEveryoneResult(messageId)
    }

    override suspend fun panicHide() = Unit

    /** Completed by the test to let a burn finish; a burn waits for it before it is recorded. */
    @Volatile var burnGate: CompletableDeferred<Unit> = CompletableDeferred(Unit)

    // The default gate is created already completed, so burns are recorded straight away unless a
    // test first replaces the gate with a fresh CompletableDeferred.
    override suspend fun burnReadMessagesOnLeave(channelId: String) {
        burnGate.await()
        burned += channelId
    }
}

/**
 * The chat view model over a real local database, preferences and attachment store, with the
 * message store scripted and no reachable backend: nothing here is signed in, so the sync and
 * presence calls stop before the network.
 */
internal class ChatFixture(val context: Context, val channel: Channel? = directChannel()) {
    /**
     * A real database for the test application context; close() closes it, so every fixture has to
     * be closed.
     */
    val db = DependencyModule.database(context)
    /**
     * This one client is shared by the auth manager, attachments, sync, presence, call history,
     * reactions and translation pieces below.
     */
    val client = testSupabaseClient()
    val diagnostics = SafeDiagnostics(context)
    val auth = SupabaseAuthManager(client, SupabaseConfigurationValidator(), context, diagnostics)
    val settings = FakeSettingsRepository(Settings())
    val messages = ScriptedMessages()
    val chatPreferences = ChatPreferencesStore(context)

    /** Reversible stand-in for the keystore-backed local encryption. */
    val crypto = object : CryptoManager {
        // Encryption here is just the UTF-8 bytes, so decryptMessage(encryptMessage(s)) returns s
        // and stored text stays readable in tests.
        override fun encryptMessage(plainText: String) = plainText.toByteArray()
        override fun decryptMessage(cipherText: ByteArray) = String(cipherText)
        // The key is a fixed string and verification always passes, so key checks never stop a
        // test.
        override fun generateDeviceKey() = "key"
        override fun verifyDeviceKey(key: String) = true
    }
    /**
     * Attachments use the same database and crypto as the other pieces, so all of them see one
     * local state.
     */
    val attachments = AttachmentRepository(context, db, db.messageDao(), db.attachmentDao(), db.outboxDao(), crypto, client)
    /**
     * The one known contact; its first id matches directChannel's default remoteContactId, and
     * remoteUserId matches the sender of incoming test messages.
     */
    val contact = InRangeContact(
        "contact-1", "device-1", "ANNA-1", "Anna", "", "", TrustStatus.Trusted, 0L,
        remoteUserId = "peer-user",
    )

    /**
     * Each repository object delegates every member not overridden here to unreached<...>(), and
     * each override answers with a single fixed emission or result.
     */
    private val channels = object : ChannelRepository by unreached<ChannelRepository>() {
        // The id is ignored: the flow always emits the fixture's channel, which is null when the
        // fixture is built with channel = null.
        override fun channel(id: String): Flow<Channel?> = flowOf(channel)
        override fun channels(): Flow<List<Channel>> = flowOf(listOfNotNull(channel))
    }
    private val people = object : PeopleRepository by unreached<PeopleRepository>() {
        override fun contacts(): Flow<List<InRangeContact>> = flowOf(listOf(contact))
    }
    /**
     * Status is a default BackendStatus, and subscribing to a conversation always succeeds.
     */
    private val remote = object : RemoteMessagingRepository by unreached<RemoteMessagingRepository>() {
        override val status: Flow<BackendStatus> = flowOf(BackendStatus())
        override suspend fun subscribeToConversation(id: String): RemoteResult<Unit> = RemoteResult.Success(Unit)
    }
    private val messageRemote = object : MessageRemoteDataSource by unreached<MessageRemoteDataSource>() {
        // Sync always reports zero missing messages fetched.
        override suspend fun syncMissingMessages(): RemoteResult<Int> = RemoteResult.Success(0)
    }
    private val notifications = AnonIncogNotificationCenter(
        context, chatPreferences, db.channelDao(), db.contactDao(), db.messageDao(), crypto, diagnostics,
        auth, db.localIdentityDao(), MessageAlertLedger(context), settings,
    )
    /**
     * get() throws an AssertionError, so any path that reaches the call runtime fails with this
     * message instead of building one.
     */
    private val noCalls = Lazy<CallsV2Runtime> { throw AssertionError("calls are not part of these tests") }
    private val liveRuntime = LiveRuntimeManager(context, client, auth, diagnostics)
    /**
     * Holds both view models; clear() runs their onCleared, which is what leave() and close()
     * depend on.
     */
    private val store = ViewModelStore()

    /**
     * The arguments follow ChatViewModel's constructor order; unreached() and the Lazy values that
     * call it fill the dependencies that are given no behaviour here.
     */
    val vm = ChatViewModel(
        SavedStateHandle(mapOf("channelId" to CHANNEL_ID)),
        channels,
        messages,
        people,
        remote,
        messageRemote,
        attachments,
        notifications,
        ProtectedChannelSession(),
        SecurePasscodeStore(context),
        ExternalActivityGuard(),
        PrivacyGestureStore(context, crypto),
        settings,
        chatPreferences,
        MultiDeviceChatSyncRepository(
            client, auth, chatPreferences, db.channelDao(), db.messageDao(), notifications, IncomingReadCursorStore(context), context,
        ),
        unreached(),
        PresenceManager(client, auth),
        CallHistoryRepository(client, auth, context),
        MessageReactionsRepository(GroupManagementRemote(client, auth), client),
        noCalls,
        CallsOnDemandSupport(context, Lazy { unreached() }, Lazy { unreached() }, Lazy { unreached() }, diagnostics),
        RoamTripInvitesRepository(client, auth),
        ContactSosChatRepository(client),
        liveRuntime,
    ).also { store.put("chat", it) }

    /** The translation view model the chat screen pairs with the chat; no session, so requests fail. */
    val translation by lazy {
        // Created only when a test first reads it, and only then added to store; it shares
        // liveRuntime and client with the chat view model.
        ChatTranslationViewModel(ChatTranslationClient(client), liveRuntime, client, context).also { store.put("translation", it) }
    }

    /**
     * MainScope runs on the main dispatcher, so these collectors advance only when the looper is
     * idled, and close() cancels them.
     */
    private val collectors = MainScope()

    /** Collects the channel as the screen does, so checks that read it see the loaded chat. */
    fun loadChannel() {
        // The collection lasts until close() cancels collectors, and settleUntil then waits for
        // the first value other than Loading.
        collectors.launch { vm.channelState.collect { } }
        settleUntil { vm.channelState.value != ChatChannelState.Loading }
    }

    /** The user leaves the chat: the view models are cleared. */
    fun leave() = store.clear()

    /**
     * Collectors are cancelled first so nothing is still reading channelState once the view models
     * are cleared, and the database is closed last, after the view models that use it.
     */
    fun close() {
        collectors.cancel()
        store.clear()
        db.close()
    }

    companion object {
        /**
         * The defaults give a connected direct chat; passing null for both remote ids gives a chat
         * with no server conversation, as DisconnectedDirectChatTest does.
         */
        fun directChannel(remoteConversationId: String? = "conv-1", remoteContactId: String? = "contact-1") = Channel(
            id = CHANNEL_ID,
            name = "Anna",
            secret = false,
            type = ChannelType.Direct,
            remoteConversationId = remoteConversationId,
            remoteContactId = remoteContactId,
        )
    }
}

/** A send that waits until the test lets it finish. */
internal class HeldSend {
    /**
     * complete succeeds once, so every send scripted with one HeldSend gets the first released
     * result, and later release calls return false.
     */
    private val gate = CompletableDeferred<RemoteResult<String>>()
    val script: suspend (String) -> RemoteResult<String> = { gate.await() }
    fun release(result: RemoteResult<String>) = gate.complete(result)
}
