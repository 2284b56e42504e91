/*
 * Builds SupabaseMessagingRepository over a real Room database, LocalIdentityManager and push
 * token registrar, with each remote data source replaced by an anonymous object. Each scripted
 * reply comes from a var the test may reassign before acting. Scripted calls append a label such
 * as "account", "register:<deviceId>" or "send:<messageId>" to calls. Methods routed through
 * unused() throw instead, so a flow that reaches them fails. The realtime manager moves
 * realtimeState when it connects or disconnects. messages() builds ProdMessageRepository over the
 * same database with a caller-supplied remote, so both repositories see the same rows. The lazy
 * multiDevice is only built when a test asks for it, and close() closes the database.
 */
package com.evterio.comm.data.repository

import android.content.Context
import com.evterio.comm.app.DependencyModule
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.push.CommsPushTokenRegistrar
import com.evterio.comm.core.push.PushRuntimeState
import com.evterio.comm.core.security.AndroidKeystoreManager
import com.evterio.comm.core.security.DeviceEncryptionManager
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.local.entity.OutboxMessageEntity
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter
import com.evterio.comm.core.notifications.MessageAlertLedger
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository
import com.evterio.comm.data.remote.IncomingReadCursorStore
import com.evterio.comm.data.sync.DisappearingMessageScheduler
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.repository.CryptoManager
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.SettingsRepository
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseConfigurationValidator
import com.evterio.comm.domain.model.CryptoResult
import com.evterio.comm.domain.model.EncryptedMessagePackage
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.InRangePairingPayloadV2
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.model.RealtimeState
import com.evterio.comm.domain.model.SupabaseAuthInfo
import com.evterio.comm.domain.model.SupabaseAuthState
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.repository.AuthRemoteDataSource
import com.evterio.comm.domain.repository.ContactRemoteDataSource
import com.evterio.comm.domain.repository.ConversationRemoteDataSource
import com.evterio.comm.domain.repository.DeviceRemoteDataSource
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.PairingAcceptance
import com.evterio.comm.domain.repository.PairingRemoteDataSource
import com.evterio.comm.domain.repository.ProfileRemoteDataSource
import com.evterio.comm.domain.repository.RealtimeConnectionManager
import com.evterio.comm.domain.repository.ReceiptRemoteDataSource
import com.evterio.comm.domain.repository.RemoteDevice
import com.evterio.comm.domain.repository.RemoteGroupConversation
import com.evterio.comm.domain.repository.RemoteProfile
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The messaging repository over a real Room database and identity, with the backend replaced by
 * scripted data sources. Each script is a var the test sets; [calls] records what reached the
 * backend, in order.
 */
internal class MessagingFixture(val context: Context) {
    /**
     * Every DAO the fixture hands out comes from this database, and close() closes it.
     */
    val db = DependencyModule.database(context)
    /**
     * Labels are added in the order the repository makes the calls; trustedDevices,
     * syncMissingMessages and the profile calls add none.
     */
    val calls = mutableListOf<String>()

    /**
     * Default scripts: account creation returns USER, registration echoes the identity's device id
     * as a trusted device, no trusted devices are listed, both syncs succeed, and connecting
     * leaves realtime Connected.
     */
    var account: RemoteResult<String> = RemoteResult.Success(USER)
    /**
     * The script receives the identity being registered; device() makes the echoed device Trusted
     * unless told otherwise.
     */
    var register: (LocalIdentity) -> RemoteResult<RemoteDevice> = { RemoteResult.Success(device(it.deviceId)) }
    var trustedDevices: List<RemoteDevice> = emptyList()
    var pairingSync: RemoteResult<Unit> = RemoteResult.Success(Unit)
    var contactSync: RemoteResult<Unit> = RemoteResult.Success(Unit)
    var realtimeAfterConnect = RealtimeState.Connected

    /** A send the server accepts removes the outbox row, as the real data source does. */
    var send: suspend (String) -> RemoteResult<String> = { id ->
        db.outboxDao().deleteForMessage(id)
        RemoteResult.Success("remote-$id")
    }

    /**
     * Starts Disconnected; the realtime manager below and the tests themselves are the only
     * writers.
     */
    val realtimeState = MutableStateFlow(RealtimeState.Disconnected)
    /**
     * Starts signed in as USER, not anonymous; auth exposes this same flow, so a test changes the
     * sign-in state by setting its value.
     */
    val authState = MutableStateFlow(SupabaseAuthInfo(SupabaseAuthState.Authenticated, USER, anonymous = false))

    /**
     * createOrRestoreAccount returns whatever account holds at call time and then logs;
     * signOutReplacedDevice only logs.
     */
    private val auth = object : AuthRemoteDataSource {
        override val authState = this@MessagingFixture.authState
        override suspend fun createOrRestoreAccount(): RemoteResult<String> = account.also { calls += "account" }
        override suspend fun signOutReplacedDevice() { calls += "signOut" }
    }
    /**
     * The profile is always CS-1 with "Remote name"; syncProfile ignores the local name and
     * callsign and returns that fetched profile.
     */
    private val profile = object : ProfileRemoteDataSource {
        override suspend fun fetchCurrentProfile(userId: String) = RemoteResult.Success(RemoteProfile(userId, "CS-1", "Remote name"))
        override suspend fun syncProfile(userId: String, localDisplayName: String, localCallsign: String?) = fetchCurrentProfile(userId)
    }
    /**
     * Registration logs before running the script, so a script that throws still leaves its label;
     * trustedDevices ignores userId and is not logged.
     */
    private val devices = object : DeviceRemoteDataSource {
        override suspend fun registerCurrentDevice(userId: String, identity: LocalIdentity): RemoteResult<RemoteDevice> {
            calls += "register:${identity.deviceId}"
            return register(identity)
        }
        override suspend fun trustedDevices(userId: String) = RemoteResult.Success(trustedDevices)
    }
    /**
     * Only syncContacts is scripted; changing trust, flags or nickname, or removing a contact,
     * throws.
     */
    private val contacts = object : ContactRemoteDataSource {
        override suspend fun syncContacts(currentUserId: String) = contactSync.also { calls += "contacts" }
        override suspend fun setContactTrust(remoteUserId: String, status: TrustStatus) = unused()
        override suspend fun setContactFlags(remoteUserId: String, favorite: Boolean?, ice: Boolean?) = unused()
        override suspend fun setContactNickname(remoteUserId: String, nickname: String?) = unused()
        override suspend fun removeContact(remoteUserId: String) = unused()
    }
    /**
     * Only syncRequests is scripted; creating, accepting or rejecting a pairing throws.
     */
    private val pairing = object : PairingRemoteDataSource {
        override suspend fun create(payload: InRangePairingPayloadV2): RemoteResult<String> = unused()
        override suspend fun accept(requestId: String): RemoteResult<PairingAcceptance> = unused()
        override suspend fun reject(requestId: String, block: Boolean) = unused()
        override suspend fun syncRequests(currentUserId: String) = pairingSync.also { calls += "pairing" }
    }
    /**
     * Syncing conversations always succeeds and logs; creating a direct chat or a group throws.
     */
    private val conversations = object : ConversationRemoteDataSource {
        override suspend fun syncConversations(currentUserId: String): RemoteResult<Unit> = RemoteResult.Success(Unit).also { calls += "conversations" }
        override suspend fun createOrGetDirect(contact: InRangeContact): RemoteResult<String> = unused()
        override suspend fun createGroup(clientConversationId: String, title: String, remoteMemberIds: List<String>): RemoteResult<RemoteGroupConversation> = unused()
    }
    private val messages = object : MessageRemoteDataSource {
        // The label is added only after the send script returns, so a send that throws leaves no
        // "send:" entry.
        override suspend fun sendQueued(messageId: String): RemoteResult<String> = send(messageId).also { calls += "send:$messageId" }
        // Reports zero missing messages without logging, so message sync never fails a flow here.
        override suspend fun syncMissingMessages(): RemoteResult<Int> = RemoteResult.Success(0)
        override suspend fun syncMessage(remoteMessageId: String): RemoteResult<Int> = unused()
        override suspend fun syncDeletedMessages(): RemoteResult<Int> = unused()
        override suspend fun deleteForEveryone(messageId: String) = unused()
        override suspend fun edit(messageId: String, text: String) = unused()
    }
    /**
     * Both receipt calls throw, so a flow that reaches this data source fails.
     */
    private val receipts = object : ReceiptRemoteDataSource {
        override suspend fun delivered(messageId: String) = unused()
        override suspend fun read(messageId: String) = unused()
    }
    /**
     * Public so tests can inspect it; connect sets realtimeState to the realtimeAfterConnect value
     * current at call time, disconnect always sets Disconnected.
     */
    val realtime = object : RealtimeConnectionManager {
        override val state = realtimeState
        override suspend fun connect() {
            calls += "connect"
            realtimeState.value = realtimeAfterConnect
        }
        override suspend fun disconnect() {
            calls += "disconnect"
            realtimeState.value = RealtimeState.Disconnected
        }
    }

    /** Nothing listens on this address: a call that slipped through to the network fails fast. */
    val client = createSupabaseClient("http://127.0.0.1:9", "sb_publishable_test") { install(Postgrest) }
    val diagnostics = SafeDiagnostics(context)
    val authManager = SupabaseAuthManager(client, SupabaseConfigurationValidator(), context, diagnostics)
    /**
     * The identity manager gets FixedKeys as its encryption manager, so any key material it asks
     * for is the fixed pk and fp.
     */
    val identity = LocalIdentityManager(context, db.localIdentityDao(), db.trustedDeviceDao(), AndroidKeystoreManager(), FixedKeys)
    val pushTokens = CommsPushTokenRegistrar(client, authManager, identity, diagnostics, PushRuntimeState(context), context)

    /**
     * The data sources and realtime manager are the scripted objects; the configuration validator,
     * identity, push tokens, DAOs and client are real.
     */
    val repository = SupabaseMessagingRepository(
        SupabaseConfigurationValidator(), auth, profile, devices, contacts, pairing, conversations, messages, receipts,
        realtime, identity, pushTokens, db.contactDao(), db.pairingRequestDao(), db.channelDao(), db.outboxDao(),
        db.channelMemberDao(), db, client,
    )

    /**
     * update writes to this same flow, so a change made through the repository and one set by a
     * test are seen by both.
     */
    val settings = MutableStateFlow(Settings())
    private val settingsRepository = object : SettingsRepository {
        override val settings = this@MessagingFixture.settings
        override suspend fun update(settings: Settings) { this@MessagingFixture.settings.value = settings }
    }
    /** Reversible stand-in for the keystore-backed local encryption. */
    val crypto = object : CryptoManager {
        override fun encryptMessage(plainText: String) = plainText.toByteArray()
        override fun decryptMessage(cipherText: ByteArray) = String(cipherText)
        override fun generateDeviceKey() = "key"
        override fun verifyDeviceKey(key: String) = true
    }
    /**
     * One store is shared by the notification center, the multi-device sync and every repository
     * messages() builds.
     */
    val chatPreferences = ChatPreferencesStore(context)
    /**
     * Built once on first use and then reused by every repository messages() returns; the
     * notification center inside is only passed to the sync repository.
     */
    val multiDevice by lazy {
        val notifications = AnonIncogNotificationCenter(
            context, chatPreferences, db.channelDao(), db.contactDao(), db.messageDao(), crypto, diagnostics,
            authManager, db.localIdentityDao(), MessageAlertLedger(context), settingsRepository,
        )
        MultiDeviceChatSyncRepository(
            client, authManager, chatPreferences, db.channelDao(), db.messageDao(), notifications, IncomingReadCursorStore(context), context,
        )
    }

    /** The local message repository over the same database, sending through [remote]. */
    fun messages(remote: RemoteMessagingRepository) = ProdMessageRepository(
        db.messageDao(), db.channelDao(), db.outboxDao(), db.attachmentDao(), db, crypto, remote, settingsRepository,
        chatPreferences, multiDevice, DisappearingMessageScheduler(context, db.messageDao()), context,
    )

    /** An identity the backend already registered, so sends skip the registration step. */
    suspend fun registeredIdentity(): LocalIdentity {
        // The first call makes sure an identity exists before updateRemote marks it.
        identity.getOrCreate()
        // Marks the identity as belonging to USER with the same callsign and name the profile
        // script returns, profile synced and device registered.
        identity.updateRemote(USER, "CS-1", "Remote name", profileSynced = true, deviceRegistered = true)
        // Read again so the returned identity carries the update rather than the state before it.
        return identity.getOrCreate()
    }

    /**
     * The outbox id is "o-" plus the message id, so queue("m1") inserts row o-m1; attempts and
     * createdAt let a test stage retried or older entries.
     */
    suspend fun queue(messageId: String, attempts: Int = 0, createdAt: Long = System.currentTimeMillis()) =
        db.outboxDao().insert(OutboxMessageEntity(id = "o-$messageId", messageId = messageId, attempts = attempts, createdAt = createdAt))

    /**
     * Owned by USER, with key pk and fingerprint fp to match FixedKeys, and version 1.
     */
    fun device(id: String, trust: TrustStatus = TrustStatus.Trusted) =
        RemoteDevice(id, USER, "phone", "model", "pk", "fp", "alg", 1, trust)

    fun close() = db.close()

    /**
     * Returning Nothing lets this one throw stand in for any return type.
     */
    private fun unused(): Nothing = throw UnsupportedOperationException("not part of this test")

    /** Fixed public key material; the messaging flows under test never encrypt. */
    private object FixedKeys : DeviceEncryptionManager {
        // Only the public key, its fingerprint and an empty associated-data array are supplied;
        // encrypting, decrypting and rewrapping throw, so a flow that reaches them fails.
        override fun publicKeyset() = "pk"
        override fun publicKeyFingerprint() = "fp"
        override fun associatedData(messageId: String, conversationId: String, senderUserId: String, senderDeviceId: String, encryptionVersion: Int) = ByteArray(0)
        override fun encryptForDevices(plainText: String, messageId: String, conversationId: String, senderUserId: String, senderDeviceId: String, recipientPublicKeys: Map<String, String>): CryptoResult<EncryptedMessagePackage> = throw UnsupportedOperationException()
        override fun decryptReceived(ciphertext: ByteArray, nonce: ByteArray, encryptedEnvelope: ByteArray, messageId: String, conversationId: String, senderUserId: String, senderDeviceId: String, encryptionVersion: Int): CryptoResult<String> = throw UnsupportedOperationException()
        override fun rewrapEnvelope(encryptedEnvelope: ByteArray, messageId: String, conversationId: String, senderUserId: String, senderDeviceId: String, encryptionVersion: Int, targetPublicKey: String): CryptoResult<ByteArray> = throw UnsupportedOperationException()
    }

    companion object {
        /**
         * The one account id the account script, authState, registeredIdentity and device() all
         * use.
         */
        const val USER = "00000000-0000-4000-8000-000000000001"
    }
}
