/*
 * Seals and opens bytes with AES-256-GCM using a caller-supplied 12-byte nonce, and binds the aad
 * bytes into the 128-bit tag. A round trip needs the same key, nonce and aad on both sides.
 */
package com.evterio.comm.core.security

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesGcmContentCipher {
    fun encrypt(
        key: ByteArray,
        nonce: ByteArray,
        plaintext: ByteArray,
        aad: ByteArray,
    ): ByteArray {
        require(key.size == 32)
        require(nonce.size == 12)
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
            // The result is the ciphertext with the 16-byte tag appended, so a 5-byte plaintext
            // yields 21 bytes.
            doFinal(plaintext)
        }
    }

    fun decrypt(
        key: ByteArray,
        nonce: ByteArray,
        ciphertext: ByteArray,
        aad: ByteArray,
    ): ByteArray {
        require(key.size == 32)
        require(nonce.size == 12)
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
            // Throws AEADBadTagException if the ciphertext, tag or aad differ from what encrypt
            // used.
            doFinal(ciphertext)
        }
    }
}
