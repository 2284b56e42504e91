/*
 * Each call opens the Android Keystore afresh. getOrCreatePublicKey generates an EC secp256r1
 * signing pair only when the alias is absent. It then reads the public key back from the entry's
 * certificate, so repeated calls return the same encoded key.
 */
package com.evterio.comm.core.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec
import javax.inject.Inject

/** Creates and references a non-exportable EC P-256 pair in Android Keystore. Private key never
 * leaves the device; only the public key is returned. */
class AndroidKeystoreManager @Inject constructor() {
    /**
     * load(null) must run before the keystore can be queried; no stream or password applies to
     * this provider.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    fun contains(alias: String): Boolean = store().containsAlias(alias)

    fun delete(alias: String) {
        // Deleting an absent alias does nothing.
        if (contains(alias)) store().deleteEntry(alias)
    }

    fun getOrCreatePublicKey(alias: String): String {
        if (!contains(alias)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            generator.initialize(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                )
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .build(),
            )
            generator.generateKeyPair()
        }
        val key = store().getCertificate(alias).publicKey
        // key.encoded is the X.509 SubjectPublicKeyInfo form, and NO_WRAP keeps the Base64 on one
        // line.
        return Base64.encodeToString(key.encoded, Base64.NO_WRAP)
    }
}
