package com.evterio.comm.jobs.settings

import android.util.Base64
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.security.AesGcmContentCipher
import com.evterio.comm.core.security.MessageAssociatedData
import com.evterio.comm.core.security.RealMessageCryptoManager
import com.evterio.comm.domain.model.CryptoResult
import com.evterio.comm.feature.settings.HistoryLinkViewModel
import com.evterio.comm.jobs.StandInServerRule
import com.google.crypto.tink.BinaryKeysetWriter
import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HybridConfig
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.str

/**
 * A newly linked device of the account (a web client with its own HPKE key) asks for the
 * message history. On the phone, Settings → HISTORY LINK lists its request and a second one; the
 * second is declined, the first approved, and the phone re-wraps the message keys it holds for the
 * new device. The new device's run then opens the restored message with its own private key; the
 * declined device gets nothing.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryLinkJobTest {
    /** The new device: its own keyset, made with the same HPKE parameters as the app's. */
    private class NewDevice {
        val handle: KeysetHandle = KeysetHandle.generateNew(
            HpkeParameters.builder()
                .setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
                .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
                .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
                .setVariant(HpkeParameters.Variant.NO_PREFIX)
                .build(),
        )
        val id: String = UUID.randomUUID().toString()
        val publicKey: String = ByteArrayOutputStream().also {
            handle.publicKeysetHandle.writeNoSecret(BinaryKeysetWriter.withOutputStream(it))
        }.toByteArray().let { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    @Test
    fun aNewDeviceGetsTheHistoryOnlyWhenApproved() {
        HybridConfig.register()
        val backend = server.backend
        val app = SettingsApp(backend, "history.tester@mail.example", registered = true)
        val source = runBlocking { app.application.localIdentityManager.getOrCreate().deviceId }
        val db = backend.db

        // A conversation with a contact, one message whose key this phone holds and one it never had.
        val peer = UUID.randomUUID().toString()
        val peerDevice = UUID.randomUUID().toString()
        val conversation = UUID.randomUUID().toString()
        db.insert("conversations", obj("id" to conversation, "type" to "direct"))
        db.insert("conversation_members", obj("conversation_id" to conversation, "user_id" to app.userId))
        db.insert("conversation_members", obj("conversation_id" to conversation, "user_id" to peer))
        val messageId = UUID.randomUUID().toString()
        val phoneKeys = RealMessageCryptoManager(app.application)
        val sent = (phoneKeys.encryptForDevices("see you at the north gate", messageId, conversation, peer, peerDevice,
            mapOf(source to phoneKeys.publicKeyset())) as CryptoResult.Success).value
        fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
        db.insert("messages", obj("id" to messageId, "conversation_id" to conversation, "sender_user_id" to peer,
            "sender_device_id" to peerDevice, "client_message_id" to UUID.randomUUID().toString(), "ciphertext" to b64(sent.ciphertext),
            "ciphertext_nonce" to b64(sent.nonce), "encryption_version" to 2, "edit_revision" to 0, "created_at" to nowIso()))
        db.insert("message_key_envelopes", obj("message_id" to messageId, "device_id" to source,
            "encrypted_key" to b64(sent.envelopes.getValue(source)), "key_version" to 1))
        db.insert("messages", obj("id" to UUID.randomUUID().toString(), "conversation_id" to conversation, "sender_user_id" to peer,
            "sender_device_id" to peerDevice, "client_message_id" to UUID.randomUUID().toString(), "ciphertext" to "AAAA",
            "ciphertext_nonce" to "AAAA", "encryption_version" to 2, "edit_revision" to 0, "created_at" to nowIso()))

        // Two new devices of the account ask for the history: the first is declined, the second approved.
        val declined = NewDevice()
        val linked = NewDevice()
        listOf(declined to "481516", linked to "234223").forEach { (device, code) ->
            db.insert("devices", obj("id" to device.id, "user_id" to app.userId, "device_name" to "Web device", "device_model" to "Browser",
                "public_key" to device.publicKey, "key_fingerprint" to "FP-$code", "key_algorithm" to "HPKE-X25519", "key_version" to 1,
                "trust_status" to "trusted"))
            db.insert(HISTORY, obj("id" to UUID.randomUUID().toString(), "user_id" to app.userId, "target_device_id" to device.id,
                "verification_code" to code, "status" to "pending", "created_at" to nowIso()))
            Thread.sleep(5)
        }

        app.tap("Settings")
        app.waitFor("screen") { "SETTINGS" in app.labels() }
        app.tap("HISTORY LINK")
        app.waitFor("both requests listed") { "CODE 481516" in app.labels() && "CODE 234223" in app.labels() }
        app.tap("DECLINE")
        app.waitFor("declined request gone") { "CODE 481516" !in app.labels() && "CODE 234223" in app.labels() }
        // The notice line above the rows does not reach the semantics tree under Robolectric, so
        // what it says is read from the screen's own state.
        val screen = app.screenModel(HistoryLinkViewModel::class.java)!!
        assertEquals("History link declined.", screen.state.value.notice)
        app.tap("APPROVE")
        app.waitFor("history restored") { screen.state.value.notice.orEmpty().startsWith("History restore complete") && !screen.state.value.loading }
        assertEquals("History restore complete · 1 keys restored · 1 unavailable on this phone", screen.state.value.notice)
        app.waitFor("the list emptied") { "CODE 234223" !in app.labels() }
        assertTrue(screen.state.value.requests.isEmpty())
        app.close()

        assertEquals("declined", db.first(HISTORY) { it.str("target_device_id") == declined.id }?.str("status"))
        assertEquals("completed", db.first(HISTORY) { it.str("target_device_id") == linked.id }?.str("status"))
        assertNull(db.first("message_key_envelopes") { it.str("device_id") == declined.id })

        // The new device's run: its envelope, opened with its own private key, gives the message.
        val envelope = db.first("message_key_envelopes") { it.str("device_id") == linked.id && it.str("message_id") == messageId }!!
        val row = db.first("messages") { it.str("id") == messageId }!!
        val aad = MessageAssociatedData.create(messageId, conversation, peer, peerDevice, 2)
        val key = linked.handle.getPrimitive(HybridDecrypt::class.java).decrypt(Base64.decode(envelope.str("encrypted_key"), Base64.NO_WRAP), aad)
        val text = AesGcmContentCipher.decrypt(key, Base64.decode(row.str("ciphertext_nonce"), Base64.NO_WRAP),
            Base64.decode(row.str("ciphertext"), Base64.NO_WRAP), aad)
        assertEquals("see you at the north gate", String(text))
    }

    companion object {
        private const val HISTORY = "history_link_requests"

        @ClassRule @JvmField val server = StandInServerRule()
    }
}
