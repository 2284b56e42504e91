/*
 * Exercises AesGcmContentCipher directly and RealMessageCryptoManager end to end.
 * encryptForDevices seals one ciphertext and nonce plus an envelope per device. decryptReceived
 * opens the message given an envelope, the same message, conversation, sender and device ids, and
 * an encryption version. rewrapEnvelope lets a holder that can open an envelope make one for
 * another public keyset. Managers built on the same context share the stored keyset until those
 * preferences are cleared. The success helper unwraps CryptoResult.Success and fails on anything
 * else.
 */
package com.evterio.comm.core.security

import android.content.Context
import com.evterio.comm.domain.model.CryptoError
import com.evterio.comm.domain.model.CryptoResult
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Message encryption end to end. Robolectric has no Android Keystore, so Tink keeps the device
 * keysets unwrapped in the shared preferences; everything above that runs as on a phone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MessageCryptoTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun contentCipherOpensOnlyWithTheSameKeyNonceAndBinding() {
        // The key and nonce are fixed byte ramps, so the output is the same on every run. The aad
        // joins a message id and a conversation id with a unit separator.
        val key = ByteArray(32) { it.toByte() }
        val nonce = ByteArray(12) { (it + 100).toByte() }
        val aad = "m1\u001Fc1".toByteArray()
        val sealed = AesGcmContentCipher.encrypt(key, nonce, "hello".toByteArray(), aad)
        // The output is the plaintext length plus a 16-byte tag, 5 + 16 = 21 bytes, with no nonce
        // in front.
        assertEquals(5 + 16, sealed.size)
        assertArrayEquals("hello".toByteArray(), AesGcmContentCipher.decrypt(key, nonce, sealed, aad))

        // Changing the aad, the nonce, or a single ciphertext byte each makes tag verification
        // fail.
        assertThrows(AEADBadTagException::class.java) { AesGcmContentCipher.decrypt(key, nonce, sealed, "m2\u001Fc1".toByteArray()) }
        assertThrows(AEADBadTagException::class.java) { AesGcmContentCipher.decrypt(key, ByteArray(12), sealed, aad) }
        sealed[0] = (sealed[0] + 1).toByte()
        assertThrows(AEADBadTagException::class.java) { AesGcmContentCipher.decrypt(key, nonce, sealed, aad) }
        // Only AES-256 with 96-bit nonces.
        assertThrows(IllegalArgumentException::class.java) { AesGcmContentCipher.encrypt(ByteArray(16), nonce, ByteArray(1), aad) }
        assertThrows(IllegalArgumentException::class.java) { AesGcmContentCipher.encrypt(key, ByteArray(16), ByteArray(1), aad) }
    }

    @Test
    fun messageForThisDeviceDecryptsOnlyUnderItsOwnIdentifiers() {
        val crypto = RealMessageCryptoManager(context)
        // The recipient key is this manager's own public keyset, so the same instance can open the
        // dev-b envelope.
        val sent = success(crypto.encryptForDevices("meet at 6", "msg-1", "conv-1", "alice", "dev-a", mapOf("dev-b" to crypto.publicKeyset())))
        val envelope = sent.envelopes.getValue("dev-b")

        // The trailing 2 is the encryption version, and opening must pass the same value.
        assertEquals("meet at 6", success(crypto.decryptReceived(sent.ciphertext, sent.nonce, envelope, "msg-1", "conv-1", "alice", "dev-a", 2)))
        // The identifiers are bound in: replaying the message under another id or sender fails.
        assertTrue(crypto.decryptReceived(sent.ciphertext, sent.nonce, envelope, "msg-2", "conv-1", "alice", "dev-a", 2) is CryptoResult.Failure)
        assertTrue(crypto.decryptReceived(sent.ciphertext, sent.nonce, envelope, "msg-1", "conv-1", "mallory", "dev-a", 2) is CryptoResult.Failure)

        // Incrementing the last byte is reported as TamperedCiphertext, and passing version 1
        // instead of 2 is refused as UnsupportedEncryptionVersion.
        val altered = sent.ciphertext.copyOf().also { it[it.lastIndex] = (it[it.lastIndex] + 1).toByte() }
        assertEquals(CryptoResult.Failure(CryptoError.TamperedCiphertext), crypto.decryptReceived(altered, sent.nonce, envelope, "msg-1", "conv-1", "alice", "dev-a", 2))
        assertEquals(CryptoResult.Failure(CryptoError.UnsupportedEncryptionVersion), crypto.decryptReceived(sent.ciphertext, sent.nonce, envelope, "msg-1", "conv-1", "alice", "dev-a", 1))
    }

    @Test
    fun sendingNeedsUsableRecipientKeys() {
        val crypto = RealMessageCryptoManager(context)
        // An empty recipient map gives MissingRecipientKey, and a key string that is not a keyset
        // gives InvalidPublicKey.
        assertEquals(CryptoResult.Failure(CryptoError.MissingRecipientKey), crypto.encryptForDevices("x", "m", "c", "u", "d", emptyMap()))
        assertEquals(CryptoResult.Failure(CryptoError.InvalidPublicKey), crypto.encryptForDevices("x", "m", "c", "u", "d", mapOf("d2" to "bm90IGEga2V5c2V0")))

        // verifyDeviceKey accepts a freshly generated key and rejects both a non-keyset value and
        // text that is not valid base64.
        assertTrue(crypto.verifyDeviceKey(crypto.generateDeviceKey()))
        assertFalse(crypto.verifyDeviceKey("bm90IGEga2V5c2V0"))
        assertFalse(crypto.verifyDeviceKey("%%%"))
    }

    @Test
    fun deviceKeysPersistAndOnlyTheAddressedDeviceCanOpenAnEnvelope() {
        val first = RealMessageCryptoManager(context)
        val firstKey = first.publicKeyset()
        // A restart loads the same keyset, so peers keep one key and fingerprint per device.
        assertEquals(firstKey, RealMessageCryptoManager(context).publicKeyset())
        // The fingerprint is 64 uppercase hex characters, which is 32 bytes.
        assertTrue(first.publicKeyFingerprint().matches(Regex("[0-9A-F]{64}")))

        // A second device: a fresh keyset once the stored one is gone.
        context.getSharedPreferences("inrange_tink_keys", Context.MODE_PRIVATE).edit().clear().commit()
        val second = RealMessageCryptoManager(context)
        val secondKey = second.publicKeyset()
        assertNotEquals(firstKey, secondKey)
        assertNotEquals(first.publicKeyFingerprint(), second.publicKeyFingerprint())

        val sent = success(first.encryptForDevices("for one device", "m9", "c9", "alice", "dev-a", mapOf("dev-1" to firstKey)))
        val envelope = sent.envelopes.getValue("dev-1")
        // The envelope was made for firstKey, so the second keyset cannot open it and gets
        // AuthenticationFailed.
        assertEquals(CryptoResult.Failure(CryptoError.AuthenticationFailed), second.decryptReceived(sent.ciphertext, sent.nonce, envelope, "m9", "c9", "alice", "dev-a", 2))

        // The holder can re-wrap the message key for a newly linked device, which can then read it.
        val rewrapped = success(first.rewrapEnvelope(envelope, "m9", "c9", "alice", "dev-a", 2, secondKey))
        assertEquals("for one device", success(second.decryptReceived(sent.ciphertext, sent.nonce, rewrapped, "m9", "c9", "alice", "dev-a", 2)))
        // The reverse fails, because second cannot open an envelope made for firstKey.
        assertTrue(second.rewrapEnvelope(envelope, "m9", "c9", "alice", "dev-a", 2, firstKey) is CryptoResult.Failure)
    }

    @Test
    fun localMessagesRoundTripAndAreNotStoredInClear() {
        val crypto = RealMessageCryptoManager(context)
        // encryptMessage takes only the text, with no recipients, ids or envelopes.
        val sealed = crypto.encryptMessage("draft: see you at the bridge")
        // Decoding as ISO-8859-1 maps each byte to one char, so any plaintext word in the output
        // would show up.
        assertFalse(String(sealed, Charsets.ISO_8859_1).contains("bridge"))
        assertEquals("draft: see you at the bridge", crypto.decryptMessage(sealed))
        // Dropping the last byte makes decryptMessage throw a GeneralSecurityException rather than
        // return a result.
        assertThrows(java.security.GeneralSecurityException::class.java) { crypto.decryptMessage(sealed.copyOf(sealed.size - 1)) }
    }

    /**
     * A failure becomes an AssertionError whose message includes the result.
     */
    private fun <T> success(result: CryptoResult<T>): T =
        (result as? CryptoResult.Success)?.value ?: throw AssertionError("expected success, got $result")
}
