/*
 * Declares the device-envelope crypto boundary. The two key accessors declare IOException and
 * GeneralSecurityException, while the message operations return CryptoResult. encryptForDevices
 * turns plaintext into a package for a map of recipient public keys, and decryptReceived turns
 * ciphertext, nonce and envelope back into a string. rewrapEnvelope re-targets an envelope to one
 * public key, and each message operation takes the same message, conversation and sender
 * identifiers.
 */
package com.evterio.comm.core.security

import com.evterio.comm.domain.model.CryptoResult
import com.evterio.comm.domain.model.EncryptedMessagePackage
import java.io.IOException
import java.security.GeneralSecurityException

/** Device-envelope crypto boundary. */
interface DeviceEncryptionManager {
    @Throws(IOException::class, GeneralSecurityException::class)
    fun publicKeyset(): String

    @Throws(IOException::class, GeneralSecurityException::class)
    fun publicKeyFingerprint(): String

    /**
     * encryptionVersion defaults to 2 here, while decryptReceived and rewrapEnvelope require
     * callers to pass it explicitly.
     */
    fun associatedData(
        messageId: String,
        conversationId: String,
        senderUserId: String,
        senderDeviceId: String,
        encryptionVersion: Int = 2,
    ): ByteArray

    fun encryptForDevices(
        plainText: String,
        messageId: String,
        conversationId: String,
        senderUserId: String,
        senderDeviceId: String,
        recipientPublicKeys: Map<String, String>,
    ): CryptoResult<EncryptedMessagePackage>

    fun decryptReceived(
        ciphertext: ByteArray,
        nonce: ByteArray,
        encryptedEnvelope: ByteArray,
        messageId: String,
        conversationId: String,
        senderUserId: String,
        senderDeviceId: String,
        encryptionVersion: Int,
    ): CryptoResult<String>

    fun rewrapEnvelope(
        encryptedEnvelope: ByteArray,
        messageId: String,
        conversationId: String,
        senderUserId: String,
        senderDeviceId: String,
        encryptionVersion: Int,
        targetPublicKey: String,
    ): CryptoResult<ByteArray>
}
