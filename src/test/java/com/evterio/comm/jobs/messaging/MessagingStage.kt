package com.evterio.comm.jobs.messaging

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.util.Base64
import androidx.core.os.bundleOf
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.evterio.comm.jobs.goOnline
import com.evterio.comm.jobs.signIn
import com.evterio.comm.jobs.typePin
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.app.MainActivity
import com.evterio.comm.core.security.RealMessageCryptoManager
import com.evterio.comm.data.attachment.AttachmentCodec
import com.evterio.comm.data.attachment.AttachmentSecretWire
import com.evterio.comm.data.attachment.AttachmentWireMessage
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
import com.evterio.comm.domain.model.CryptoResult
import com.evterio.comm.feature.communities.ScreenProbe
import java.net.HttpURLConnection
import java.net.URI
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.backend.Auth
import standin.backend.BackendStandIn
import standin.backend.obj
import standin.backend.str

/**
 * The set-up the messaging jobs share: the app started from its manifest against the backend
 * stand-in, signed in as "Ann" through the app's own auth manager and unlocked, and a second
 * person, "Bob", with his own device. Bob is a trusted contact of Ann's (the rows pairing would
 * have left at the stand-in); he talks to the stand-in over HTTP as his own app would, and his
 * device encrypts and decrypts with the app's own crypto code, keeping its keys apart from Ann's.
 */
internal class MessagingStage(val backend: BackendStandIn) {
    val application = RuntimeEnvironment.getApplication() as InRangeApplication
    val auth = (application.realtime as SupabaseRealtimeConnectionManager).auth
    val bob = Peer(backend, application, "Bob Peer", "BOBPEER")
    private val annEmail = "ann.${UUID.randomUUID().toString().take(8)}@mail.example"
    private val annPassword = "correct-horse-1"
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val probe: ScreenProbe by lazy { ScreenProbe(activity) }
    lateinit var annId: String

    /** Signs Ann up at the stand-in, starts the app, signs in and unlocks, and syncs once; [others] are her trusted contacts too. */
    fun start(vararg others: Peer): MessagingStage {
        val session = http("POST", "/auth/v1/signup", null,
            obj("email" to annEmail, "password" to annPassword, "data" to obj("callsign" to "ANNJOB", "display_name" to "Ann Job"))) as JsonObject
        annId = (session["user"] as JsonObject).str("id")!!
        (listOf(bob) + others).forEach { it.befriend(annId) }
        application.goOnline()
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(application, MainActivity::class.java)).setup()
        probe.signIn(annEmail, annPassword)
        // The first PIN typed on the unlock keypad becomes the lock.
        probe.typePin("482915")
        // What the app runs on coming to the foreground once signed in: reconnect, register this
        // device, sync contacts, conversations and messages.
        await { application.supabaseBootstrapper.start(forceRecovery = true) }
        return this
    }

    /** Runs [block] off the main thread while the main looper keeps turning, and returns its value. */
    fun <T> await(block: suspend CoroutineScope.() -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async(block = block)
        frames { job.isCompleted }
        @Suppress("OPT_IN_USAGE")
        return job.getCompleted()
    }

    /** Lets the main looper run (Compose frames, view model work, network answers) until [until]. */
    fun frames(seconds: Long = 20, until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1_000
        while (!until()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
            check(System.currentTimeMillis() < deadline) { "timed out; the stand-in answered ${backend.requests.toList().takeLast(25)}" }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    /**
     * The app's view model as its navigation destination gets it: from Hilt's factory, with the
     * route's arguments ([args]) as its saved state.
     */
    inline fun <reified T : ViewModel> viewModel(key: String, vararg args: Pair<String, String>): T {
        val extras = MutableCreationExtras(activity.defaultViewModelCreationExtras).apply { set(DEFAULT_ARGS_KEY, bundleOf(*args)) }
        return ViewModelProvider.create(activity.viewModelStore, activity.defaultViewModelProviderFactory, extras)[key, T::class]
    }

    fun http(method: String, path: String, token: String?, body: JsonElement?): JsonElement = Companion.http(backend, method, path, token, body)

    /** Keeps [flow] subscribed, as the screen showing it would, and hands it back. */
    fun <T> watch(flow: StateFlow<T>): StateFlow<T> {
        activity.lifecycleScope.launch { flow.collect { } }
        return flow
    }

    fun stop() {
        runCatching { controller.pause().stop().destroy() }
    }

    /** Ann's chats list and her chat with [peer], opened from the contact as the Chats tab offers it. */
    fun openChats(peer: Peer): Pair<com.evterio.comm.feature.channels.ChannelsViewModel, String> {
        val chats = viewModel<com.evterio.comm.feature.channels.ChannelsViewModel>("channels")
        val contacts = watch(chats.contacts)
        watch(chats.channels)
        chats.refreshChats()
        frames { chats.syncState.value !is com.evterio.comm.feature.channels.ConversationSyncState.Syncing }
        frames { contacts.value.any { it.remoteUserId == peer.id } }
        chats.openContact(contacts.value.first { it.remoteUserId == peer.id })
        frames { chats.openedChannel.value != null }
        return chats to chats.openedChannel.value!!
    }

    /** Ann's chat with [peer], as [openChats] opens it, with the opened channel consumed; its channel id. */
    fun openChatWith(peer: Peer): String = openChats(peer).let { (chats, channelId) -> chats.consumeOpenedChannel(); channelId }

    /** Ann's chat [channelId] opened as a tapped notification opens it, and its settings sheet from the chat's menu (☰). */
    fun openChatSettings(channelId: String) {
        controller.newIntent(Intent(application, MainActivity::class.java).putExtra("open_channel_id", channelId))
        frames { "Send secure message" in probe.labels() }
        probe.tapMenu("☰", "Chat settings")
        frames { "CHAT SETTINGS" in probe.labels() }
    }

    /**
     * Ann's chat with [peer] opened as she opens it: on the Chats tab, the peer's name typed into
     * the search (the list's one text field, which may still hold her last search) and the
     * contact it finds tapped.
     */
    fun tapChatWith(peer: Peer) {
        probe.tap("Chats")
        probe.frames { "CHATS" in probe.labels() }
        val search = probe.nodes().single { it.config.getOrNull(SemanticsActions.SetText) != null }
        search.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(peer.name))
        probe.frames { probe.layout(); peer.name in probe.labels() }
        probe.tap(peer.name)
        probe.frames { "Send secure message" in probe.labels() }
    }

    /** Holds a finger on what shows [text] until what the press opens is there ([until]), as a user does, then lifts it. */
    fun longPress(text: String, until: () -> Boolean) {
        val (view, at) = fingerOn(text)
        val start = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        probe.frames(until)
        view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
        frames { true }
    }

    /** Two quick taps of a finger on what shows [text]. */
    fun doubleTap(text: String) {
        val (view, at) = fingerOn(text)
        repeat(2) {
            val down = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        }
        frames { true }
    }

    /** The activity's window and the centre of the first element in it that shows exactly [text], once it does. */
    private fun fingerOn(text: String): Pair<View, Offset> {
        val window = activity.window.decorView
        fun node() = probe.nodes(listOf(window)).firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        probe.frames { probe.layout(); node() != null }
        return window to node()!!.boundsInWindow.center
    }

    /** The phone's network is validated, and the system says so ([goOnline]). */
    fun announceNetwork() {
        application.goOnline(announce = true)
        frames { true }
    }

    /** The server's conversation that [peer] shares with Ann. */
    fun conversationWith(peer: Peer): String = backend.db.select("conversation_members") { it.str("user_id") == peer.id }
        .mapNotNull { it.str("conversation_id") }.first { backend.db.isMember(annId, it) }

    /**
     * The other person: an account at the stand-in, a profile, one registered device whose keys
     * [crypto] (the app's RealMessageCryptoManager over its own key store) holds.
     */
    class Peer(val backend: BackendStandIn, context: Context, val name: String, val callsign: String) {
        val user = Auth.User(UUID.randomUUID().toString(), "${callsign.lowercase()}@mail.example", null, null, obj("callsign" to callsign, "display_name" to name))
        val id: String get() = user.id
        val deviceId = UUID.randomUUID().toString()
        val crypto = RealMessageCryptoManager(KeyStoreContext(context, callsign))

        init {
            backend.auth.users += user
            backend.db.upsert("profiles", obj("id" to id, "callsign" to callsign, "display_name" to name))
            rpc("register_current_device_v4", obj("p_device" to obj(
                "id" to deviceId, "device_name" to "$name phone", "device_model" to "Pixel", "public_key" to crypto.publicKeyset(),
                "key_fingerprint" to crypto.publicKeyFingerprint(), "key_algorithm" to "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM", "key_version" to 1,
            )))
        }

        private val token: String get() = backend.auth.session(user).str("access_token")!!

        /** The rows a completed pairing leaves: each is the other's trusted contact. */
        fun befriend(other: String) {
            listOf(id to other, other to id).forEach { (owner, contact) ->
                val profile = backend.db.first("profiles") { it.str("id") == contact }
                backend.db.upsert("contacts", obj("owner_user_id" to owner, "contact_user_id" to contact, "trust_status" to "trusted"))
                backend.db.upsert("hub_contacts", obj(
                    "owner_user_id" to owner, "contact_user_id" to contact, "trust_status" to "trusted", "comms_trusted" to true,
                    "comms_available" to true, "callsign" to profile?.str("callsign"), "display_name" to profile?.str("display_name"),
                ))
            }
        }

        fun rpc(name: String, params: JsonObject): JsonElement = http(backend, "POST", "/rest/v1/rpc/$name", token, params)

        fun select(table: String, query: String): JsonArray = http(backend, "GET", "/rest/v1/$table?$query", token, null).jsonArray

        /** Reads a message as Bob's app would: its row and his device's key envelope, decrypted on his device. */
        fun read(messageId: String): String {
            val row = select("messages", "id=eq.$messageId").single() as JsonObject
            val envelope = select("message_key_envelopes", "message_id=eq.$messageId&device_id=eq.$deviceId").single() as JsonObject
            val result = crypto.decryptReceived(
                Base64.decode(row.str("ciphertext"), Base64.NO_WRAP), Base64.decode(row.str("ciphertext_nonce"), Base64.NO_WRAP),
                Base64.decode(envelope.str("encrypted_key"), Base64.NO_WRAP),
                row.str("id")!!, row.str("conversation_id")!!, row.str("sender_user_id")!!, row.str("sender_device_id")!!,
                row.str("encryption_version")!!.toInt(),
            )
            return (result as? CryptoResult.Success)?.value ?: throw AssertionError("Bob cannot decrypt $messageId: $result")
        }

        /** The read receipt Bob's app writes once it has shown him message [messageId]. */
        fun readReceipt(messageId: String) {
            http(backend, "POST", "/rest/v1/message_receipts", token, obj(
                "message_id" to messageId, "user_id" to id, "device_id" to deviceId, "type" to "read", "created_at" to java.time.Instant.now().toString(),
            ))
        }

        /** Sends [text] into [conversationId], encrypted for every device of its members, as Bob's app does. */
        fun send(conversationId: String, text: String, burnMode: String = "off", burnSeconds: Int? = null, messageId: String = UUID.randomUUID().toString()): String {
            val members = backend.db.select("conversation_members") { it.str("conversation_id") == conversationId }.mapNotNull { it.str("user_id") }
            val keys = backend.db.select("devices") { it.str("user_id") in members && it.str("trust_status") == "trusted" }
                .associate { it.str("id")!! to it.str("public_key")!! }
            val sealed = (crypto.encryptForDevices(text, messageId, conversationId, id, deviceId, keys) as CryptoResult.Success).value
            rpc("send_encrypted_message_v4", obj(
                "p_message" to obj(
                    "id" to messageId, "conversation_id" to conversationId, "sender_device_id" to deviceId, "client_message_id" to messageId,
                    "ciphertext" to Base64.encodeToString(sealed.ciphertext, Base64.NO_WRAP),
                    "ciphertext_nonce" to Base64.encodeToString(sealed.nonce, Base64.NO_WRAP),
                    "encryption_version" to sealed.encryptionVersion, "burn_mode" to burnMode, "burn_seconds" to burnSeconds,
                    "created_at" to java.time.Instant.now().toString(),
                ),
                "p_envelopes" to sealed.envelopes.map { (device, key) ->
                    obj("device_id" to device, "encrypted_key" to Base64.encodeToString(key, Base64.NO_WRAP), "key_version" to 1)
                },
            ))
            return messageId
        }

        /** Fetches an object of the message-attachments bucket as Bob's app does, with his session. */
        fun download(path: String): ByteArray = bytes(backend, "GET", "/storage/v1/object/authenticated/message-attachments/$path", token, null, null)

        /**
         * Reads a message that carries an attachment as Bob's app would: the decrypted attachment
         * record (AttachmentCodec's wire form) and the file, fetched, checked against its hash and
         * decrypted with the key the record carries.
         */
        fun readAttachment(messageId: String): Pair<AttachmentWireMessage, ByteArray> {
            val wire = AttachmentCodec.decode(read(messageId)) ?: throw AssertionError("message $messageId carries no attachment")
            val encrypted = download(wire.storagePath)
            val hash = MessageDigest.getInstance("SHA-256").digest(encrypted).joinToString("") { "%02x".format(it) }
            check(hash == wire.ciphertextSha256) { "the stored file does not match its hash" }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.decode(wire.secret.key, Base64.NO_WRAP), "AES"),
                    GCMParameterSpec(128, Base64.decode(wire.secret.nonce, Base64.NO_WRAP)))
                updateAAD(AttachmentCodec.associatedData(messageId, wire.attachmentId))
            }
            return wire to cipher.doFinal(encrypted)
        }

        /**
         * Sends [content] as an attachment, as Bob's app does: encrypted with a fresh key, uploaded
         * to the conversation's folder, then the message carrying the key and the attachment row.
         */
        fun sendAttachment(conversationId: String, content: ByteArray, name: String, mimeType: String, viewOnce: Boolean = false, caption: String? = null): String {
            val messageId = UUID.randomUUID().toString()
            val attachmentId = UUID.randomUUID().toString()
            val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val encrypted = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(AttachmentCodec.associatedData(messageId, attachmentId))
            }.doFinal(content)
            val path = "$conversationId/$id/$messageId/$attachmentId.bin"
            bytes(backend, "POST", "/storage/v1/object/message-attachments/$path", token, encrypted, "application/octet-stream")
            val hash = MessageDigest.getInstance("SHA-256").digest(encrypted).joinToString("") { "%02x".format(it) }
            send(conversationId, AttachmentCodec.encode(AttachmentWireMessage(
                attachmentId = attachmentId, displayName = name, mimeType = mimeType, originalSize = content.size.toLong(), storagePath = path,
                ciphertextSha256 = hash, secret = AttachmentSecretWire(Base64.encodeToString(key, Base64.NO_WRAP), Base64.encodeToString(nonce, Base64.NO_WRAP)),
                caption = caption, viewOnce = viewOnce,
            )), messageId = messageId)
            http(backend, "POST", "/rest/v1/message_attachments", token, obj(
                "id" to attachmentId, "message_id" to messageId, "conversation_id" to conversationId, "sender_user_id" to id,
                "storage_path" to path, "ciphertext_size_bytes" to encrypted.size, "ciphertext_sha256" to hash, "mime_type" to mimeType,
            ))
            return messageId
        }
    }

    /** Keeps a second device's Tink keysets in shared preferences of their own. */
    private class KeyStoreContext(base: Context, private val tag: String) : ContextWrapper(base) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences = super.getSharedPreferences("$tag-$name", mode)
    }

    companion object {
        /** A request with a raw body (storage), answering the raw bytes. */
        fun bytes(backend: BackendStandIn, method: String, path: String, token: String?, body: ByteArray?, type: String?): ByteArray {
            val connection = URI(backend.url + path).toURL().openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.setRequestProperty("apikey", "sb_publishable_test")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", type ?: "application/octet-stream")
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            val answer = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            check(status < 400) { "$method $path -> $status ${answer.decodeToString()}" }
            return answer
        }

        fun http(backend: BackendStandIn, method: String, path: String, token: String?, body: JsonElement?): JsonElement {
            val text = bytes(backend, method, path, token, body?.toString()?.encodeToByteArray(), "application/json").decodeToString()
            return if (text.isBlank()) JsonArray(emptyList()) else Json.parseToJsonElement(text)
        }
    }
}
