/*
 * Encrypts messages in two ways with Tink. Local storage uses one AES-GCM AEAD keyset. Sent
 * messages use a fresh random content key for the text, and that key is HPKE-wrapped once for each
 * recipient public keyset. Received messages are read by unwrapping that key with this device's
 * private HPKE keyset and then decrypting the content. Both keysets are loaded or created lazily
 * after `init` registers the Tink configs. Every recipient operation binds the same associated
 * data, built from the message, conversation, sender and version. Failures come back as
 * `CryptoResult.Failure` values instead of being thrown.
 */
package com.evterio.comm.core.security

import android.content.Context
import android.util.Base64
import com.google.crypto.tink.Aead
import com.google.crypto.tink.BinaryKeysetWriter
import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.KeyTemplate
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.AesGcmParameters
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import com.evterio.comm.domain.model.CryptoError
import com.evterio.comm.domain.model.CryptoResult
import com.evterio.comm.domain.model.EncryptedMessagePackage
import com.evterio.comm.domain.repository.CryptoManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.inject.Inject
import javax.inject.Singleton

/** Tink implementation of local and recipient-control cryptography. */
@Singleton
class RealMessageCryptoManager @Inject constructor(@ApplicationContext private val context: Context) : CryptoManager, DeviceEncryptionManager {
    private val random = SecureRandom()
    /**
     * The registration must run before either lazy keyset is first touched, because
     * `AndroidKeysetManager` and `getPrimitive` need the hybrid and AEAD key managers to be
     * registered.
     */
    init { HybridConfig.register(); AeadConfig.register() }
    /**
     * On first use this loads the `device_hpke_keyset` entry from the `inrange_tink_keys`
     * preferences file, or generates it from the template. It is protected by the Keystore master
     * key, and the local keyset below shares that file and master key under a different name.
     */
    private val hybridHandle by lazy {
        val template = HpkeParameters.builder()
            .setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
            .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
            .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
            .setVariant(HpkeParameters.Variant.NO_PREFIX)
            .build()
        // `NO_PREFIX` means the output carries no Tink key-id prefix, so the envelopes are bare
        // HPKE ciphertexts.
        AndroidKeysetManager.Builder()
            .withSharedPref(context, "device_hpke_keyset", "inrange_tink_keys")
            .withMasterKeyUri("android-keystore://inrange_tink_master")
            .withKeyTemplate(KeyTemplate.createFrom(template))
            .build().keysetHandle
    }
    private val localAead by lazy {
        // AES-256 with a 12-byte IV and a 16-byte tag. Each output is IV, ciphertext and tag, so a
        // 5-byte text becomes 33 bytes.
        val template = AesGcmParameters.builder().setKeySizeBytes(32).setIvSizeBytes(12).setTagSizeBytes(16)
            .setVariant(AesGcmParameters.Variant.NO_PREFIX).build()
        AndroidKeysetManager.Builder()
            .withSharedPref(context, "local_message_keyset", "inrange_tink_keys")
            .withMasterKeyUri("android-keystore://inrange_tink_master")
            .withKeyTemplate(KeyTemplate.createFrom(template))
            .build().keysetHandle.getPrimitive(Aead::class.java)
    }

    override fun publicKeyset(): String {
        val out = ByteArrayOutputStream()
        // Only public key material is written, so the exported keyset can be shared with senders.
        hybridHandle.publicKeysetHandle.writeNoSecret(BinaryKeysetWriter.withOutputStream(out))
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * The fingerprint hashes the raw keyset bytes, not the Base64 text. The 32-byte SHA-256 digest
     * becomes 64 uppercase hex characters.
     */
    override fun publicKeyFingerprint(): String = sha256Hex(Base64.decode(publicKeyset(), Base64.NO_WRAP))

    override fun encryptMessage(plainText: String): ByteArray = localAead.encrypt(plainText.toByteArray(), LOCAL_AAD)

    override fun decryptMessage(cipherText: ByteArray): String = String(localAead.decrypt(cipherText, LOCAL_AAD))

    override fun generateDeviceKey(): String = publicKeyset()

    /**
     * Only checks that the string decodes and parses as a public-only hybrid keyset; no encryption
     * is attempted.
     */
    override fun verifyDeviceKey(key: String): Boolean = runCatching { publicEncryptor(key) }.isSuccess

    override fun associatedData(messageId: String, conversationId: String, senderUserId: String, senderDeviceId: String, encryptionVersion: Int): ByteArray =
        MessageAssociatedData.create(messageId, conversationId, senderUserId, senderDeviceId, encryptionVersion)

    override fun encryptForDevices(
        plainText: String,
        messageId: String,
        conversationId: String,
        senderUserId: String,
        senderDeviceId: String,
        recipientPublicKeys: Map<String, String>,
    ): CryptoResult<EncryptedMessagePackage> {
        // An empty recipient map fails before any key or nonce is generated.
        if (recipientPublicKeys.isEmpty()) return CryptoResult.Failure(CryptoError.MissingRecipientKey)
        return try {
            val aad = associatedData(messageId, conversationId, senderUserId, senderDeviceId)
            // Each call gets a new 32-byte content key and a new 12-byte nonce, shared by the
            // content cipher and by every envelope.
            val mek = ByteArray(32).also(random::nextBytes)
            val nonce = ByteArray(12).also(random::nextBytes)
            val ciphertext = AesGcmContentCipher.encrypt(mek, nonce, plainText.toByteArray(), aad)
            // The envelope map keeps the caller's keys. If any one recipient key is malformed, the
            // whole package fails rather than skipping that recipient.
            val envelopes = recipientPublicKeys.mapValues { (_, key) -> publicEncryptor(key).encrypt(mek, aad) }
            mek.fill(0)
            CryptoResult.Success(EncryptedMessagePackage(ciphertext, nonce, envelopes))
        } catch (_: java.security.GeneralSecurityException) {
            CryptoResult.Failure(CryptoError.InvalidPublicKey)
        } catch (_: IllegalArgumentException) {
            CryptoResult.Failure(CryptoError.InvalidPublicKey)
        } catch (e: Throwable) {
            CryptoResult.Failure(CryptoError.UnknownCryptoFailure("ENCRYPTION_FAILED"))
        }
    }

    override fun decryptReceived(
        ciphertext: ByteArray,
        nonce: ByteArray,
        encryptedEnvelope: ByteArray,
        messageId: String,
        conversationId: String,
        senderUserId: String,
        senderDeviceId: String,
        encryptionVersion: Int,
    ): CryptoResult<String> {
        // Only version 2 packages are accepted, and the version is also part of the associated
        // data.
        if (encryptionVersion != 2) return CryptoResult.Failure(CryptoError.UnsupportedEncryptionVersion)

        return try {

        val aad = associatedData(messageId, conversationId, senderUserId, senderDeviceId, encryptionVersion)

        // Unwrapping needs the same associated data that was used at encryption. Any mismatch in
        // the IDs or version makes it throw.
        val mek = hybridHandle.getPrimitive(HybridDecrypt::class.java).decrypt(encryptedEnvelope, aad)

        val plainBytes = AesGcmContentCipher.decrypt(mek, nonce, ciphertext, aad)

        mek.fill(0)

        CryptoResult.Success(String(plainBytes))

        } catch (_: AEADBadTagException) {

        CryptoResult.Failure(CryptoError.TamperedCiphertext)

        } catch (_: java.security.GeneralSecurityException) {

        CryptoResult.Failure(CryptoError.AuthenticationFailed)

        } catch (_: Throwable) {

        CryptoResult.Failure(CryptoError.UnknownCryptoFailure("DECRYPTION_FAILED"))

        }
    }

    /**
     * Unwraps the content key with this device's private keyset and wraps it again for
     * `targetPublicKey` under the same associated data. The content ciphertext and nonce are not
     * touched.
     */
    override fun rewrapEnvelope(
        encryptedEnvelope: ByteArray,
        messageId: String,
        conversationId: String,
        senderUserId: String,
        senderDeviceId: String,
        encryptionVersion: Int,
        targetPublicKey: String,
    ): CryptoResult<ByteArray> {
        if (encryptionVersion != 2) return CryptoResult.Failure(CryptoError.UnsupportedEncryptionVersion)
        // The key is declared outside `try` so that `finally` can zero it on both the success path
        // and the failure path.
        var mek: ByteArray? = null
        return try {
            val aad = associatedData(messageId, conversationId, senderUserId, senderDeviceId, encryptionVersion)
            mek = hybridHandle.getPrimitive(HybridDecrypt::class.java).decrypt(encryptedEnvelope, aad)
            CryptoResult.Success(publicEncryptor(targetPublicKey).encrypt(mek, aad))
        } catch (_: java.security.GeneralSecurityException) {
            CryptoResult.Failure(CryptoError.AuthenticationFailed)
        } catch (_: IllegalArgumentException) {
            CryptoResult.Failure(CryptoError.InvalidPublicKey)
        } catch (_: Throwable) {
            CryptoResult.Failure(CryptoError.UnknownCryptoFailure("REWRAP_FAILED"))
        } finally { mek?.fill(0) }
    }

    /**
     * `readNoSecret` rejects keysets that contain secret key material, and a malformed Base64
     * string fails earlier during decoding.
     */
    private fun publicEncryptor(encoded: String): HybridEncrypt {
        val public = KeysetHandle.readNoSecret(Base64.decode(encoded, Base64.NO_WRAP))
        return public.getPrimitive(HybridEncrypt::class.java)
    }

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }

    /**
     * This fixed associated data binds local ciphertexts to the local-message purpose, so
     * decrypting them under any other associated data fails.
     */
    private companion object { private val LOCAL_AAD = "inrange-local-message-v2".toByteArray() }
}
