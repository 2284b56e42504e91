/*
 * Keeps one lock credential, a PIN or a pattern, in the passcode DataStore as a Base64 salt, a hex
 * hash, a type name and a hash version. It also keeps a flag that forces a lock change, which
 * mustChange exposes. Replacing a credential makes a new random salt and a PBKDF2 hash and writes
 * all four values in one edit. Verifying reads one snapshot, rejects a type mismatch and picks the
 * digest by the stored version. verifyOrCreate sets the first PIN when none is stored and checks
 * it otherwise.
 */
package com.evterio.comm.core.security

import android.content.Context
import android.util.Base64
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.evterio.comm.domain.model.LockCredentialType
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SecurePasscodeStore @Inject constructor(@ApplicationContext private val context: Context) {
    private val saltKey = stringPreferencesKey("salt")
    private val hashKey = stringPreferencesKey("hash")
    private val typeKey = stringPreferencesKey("credential_type")
    private val versionKey = intPreferencesKey("hash_version")
    private val mustChangeKey = booleanPreferencesKey("must_change_local_lock")

    val mustChange: Flow<Boolean> = context.passcodeDataStore.data.map { it[mustChangeKey] ?: false }.distinctUntilChanged()

    suspend fun currentType(): LockCredentialType {
        val values = context.passcodeDataStore.data.first()
        // If the type name is missing or unknown, valueOf throws, so the result falls back to Pin.
        return runCatching { LockCredentialType.valueOf(values[typeKey].orEmpty()) }.getOrDefault(LockCredentialType.Pin)
    }

    suspend fun hasCredential(): Boolean {
        val values = context.passcodeDataStore.data.first()
        // A credential counts only when both salt and hash are present and non-blank; a stored
        // type alone is not enough.
        return values[saltKey]?.isNotBlank() == true && values[hashKey]?.isNotBlank() == true
    }

    /**
     * With no stored credential, any code the PIN policy accepts becomes the new PIN, and the call
     * returns true.
     */
    suspend fun verifyOrCreate(code: String): Boolean = if (!hasCredential()) replacePin(code) else verifyPin(code)
    suspend fun verifyPin(code: String): Boolean = LockCredentialPolicy.validPin(code) && verify(LockCredentialType.Pin, code)
    suspend fun verifyPattern(pattern: String): Boolean = LockCredentialPolicy.validPattern(pattern) && verify(LockCredentialType.Pattern, pattern)

    /**
     * This always stores a PIN; patterns must go through replacePattern.
     */
    suspend fun replace(code: String): Boolean = replacePin(code)

    suspend fun replacePin(code: String): Boolean {
        if (!LockCredentialPolicy.validPin(code)) return false
        return replaceInternal(LockCredentialType.Pin, code)
    }

    suspend fun replacePattern(pattern: String): Boolean {
        if (!LockCredentialPolicy.validPattern(pattern)) return false
        return replaceInternal(LockCredentialType.Pattern, pattern)
    }

    /**
     * Only the mustChange flag is edited; the stored credential stays as it is.
     */
    suspend fun beginForcedChange() { context.passcodeDataStore.edit { it[mustChangeKey] = true } }
    suspend fun completeForcedChange() { context.passcodeDataStore.edit { it[mustChangeKey] = false } }

    private suspend fun verify(expectedType: LockCredentialType, credential: String): Boolean {
        val values = context.passcodeDataStore.data.first()
        val salt = values[saltKey] ?: return false
        val hash = values[hashKey] ?: return false
        val type = runCatching { LockCredentialType.valueOf(values[typeKey].orEmpty()) }.getOrDefault(LockCredentialType.Pin)
        // A stored pattern never passes verifyPin, and a PIN never passes verifyPattern, even if
        // the text matches.
        if (type != expectedType) return false
        // Hashes stored before version 2 use a plain salted SHA-256 digest.
        val version = values[versionKey] ?: 1
        val digest = if (version < 2) legacyDigest(salt, credential) else pbkdf2(salt, credential)
        // Both digests are 64 lowercase hex characters, so the stored and computed strings are
        // compared byte for byte with MessageDigest.isEqual.
        return MessageDigest.isEqual(hash.toByteArray(), digest.toByteArray())
    }

    private suspend fun replaceInternal(type: LockCredentialType, credential: String): Boolean {
        // 24 random bytes encode to a 32-character NO_WRAP Base64 string, and pbkdf2 decodes it
        // back to those same bytes.
        val saltBytes = ByteArray(24).also(SecureRandom()::nextBytes)
        val salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP)
        val hash = pbkdf2(salt, credential)
        context.passcodeDataStore.edit {
            it[saltKey] = salt
            it[hashKey] = hash
            it[typeKey] = type.name
            // New hashes always get version 2, so replacing a legacy credential moves it to
            // PBKDF2.
            it[versionKey] = 2
        }
        return true
    }

    private fun legacyDigest(salt: String, credential: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + credential).encodeToByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * The 120,000 PBKDF2 iterations are CPU-heavy, so the work runs on Dispatchers.Default; the
     * 256-bit key becomes 64 hex characters.
     */
    private suspend fun pbkdf2(salt: String, credential: String): String = withContext(Dispatchers.Default) {
        val spec = PBEKeySpec(credential.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 120_000, 256)
        try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded.joinToString("") { "%02x".format(it) }
        } finally { spec.clearPassword() }
    }
}
