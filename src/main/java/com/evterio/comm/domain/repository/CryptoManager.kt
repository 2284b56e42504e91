/*
 * Crypto contract for message bytes and device keys.
 */
package com.evterio.comm.domain.repository

import java.io.IOException
import java.security.GeneralSecurityException

interface CryptoManager {
    fun encryptMessage(plainText: String): ByteArray
    fun decryptMessage(cipherText: ByteArray): String
    @Throws(IOException::class, GeneralSecurityException::class)
    fun generateDeviceKey(): String
    fun verifyDeviceKey(key: String): Boolean
}
