package com.evterio.comm.core.security

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.evterio.comm.domain.model.LockCredentialType
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** App-lock credentials: what counts as a PIN or pattern, and what the passcode store accepts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppLockCredentialTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store = SecurePasscodeStore(context)

    // The DataStore outlives a single test in this process, so every test starts from empty.
    @Before
    fun clearStore() = runBlocking<Unit> {
        context.passcodeDataStore.edit { it.clear() }
    }

    @Test
    fun pinAndPatternShapes() {
        assertTrue(LockCredentialPolicy.validPin("042917"))
        listOf("04291", "0429170", "04291a", "").forEach { assertFalse(it, LockCredentialPolicy.validPin(it)) }

        assertTrue(LockCredentialPolicy.validPattern("0-4-8-5"))
        // Too short, a node visited twice, a node off the 3x3 grid.
        listOf("0-4-8", "0-4-0-8", "0-4-8-9").forEach { assertFalse(it, LockCredentialPolicy.validPattern(it)) }
    }

    @Test
    fun firstPinIsEnrolledThenOnlyThatPinUnlocks() = runBlocking {
        assertFalse(store.verifyOrCreate("12345"))
        assertFalse(store.hasCredential())

        assertTrue(store.verifyOrCreate("246810"))
        assertTrue(store.hasCredential())
        assertTrue(store.verifyOrCreate("246810"))
        assertFalse(store.verifyOrCreate("246811"))
        assertTrue(store.verifyPin("246810"))
    }

    @Test
    fun storedCredentialOnlyOpensItsOwnKind() = runBlocking {
        assertFalse(store.replacePattern("1-2-3"))
        assertTrue(store.replacePattern("0-1-2-5-8"))
        assertEquals(LockCredentialType.Pattern, store.currentType())
        assertTrue(store.verifyPattern("0-1-2-5-8"))
        assertFalse(store.verifyPattern("8-5-2-1-0"))
        // A six-digit string must not open a pattern lock, nor a pattern a PIN lock.
        assertFalse(store.verifyPin("012587"))

        assertTrue(store.replacePin("135790"))
        assertEquals(LockCredentialType.Pin, store.currentType())
        assertFalse(store.verifyPattern("0-1-2-5-8"))
        assertTrue(store.verifyPin("135790"))

        // The stored kind is checked as well as the hash: a record marked Pattern whose hash fits
        // a PIN does not open as that PIN.
        context.passcodeDataStore.edit { it[stringPreferencesKey("credential_type")] = LockCredentialType.Pattern.name }
        assertFalse(store.verifyPin("135790"))
    }

    @Test
    fun recoveryForcesAChangeThatOnlyCompletionClears() = runBlocking {
        store.replacePin("111111")
        assertFalse(store.mustChange.first())

        store.beginForcedChange()
        assertTrue(store.mustChange.first())
        // Saving the new credential alone does not end the forced change.
        store.replacePattern("2-4-6-8")
        assertTrue(store.mustChange.first())
        store.completeForcedChange()
        assertFalse(store.mustChange.first())

        assertFalse(store.verifyPin("111111"))
        assertTrue(store.verifyPattern("2-4-6-8"))
    }

    @Test
    fun storedSecretIsSaltedAndLegacyHashesStillUnlock() = runBlocking {
        store.replacePin("555555")
        val first = context.passcodeDataStore.data.first()
        store.replacePin("555555")
        val second = context.passcodeDataStore.data.first()
        val hash = stringPreferencesKey("hash")
        assertFalse(first[hash]!!.contains("555555"))
        // A fresh salt per save: the same PIN never stores the same hash twice.
        assertFalse(first[hash] == second[hash])

        // Version 1 stored a plain salted SHA-256; such a PIN must keep working after an update.
        val legacy = MessageDigest.getInstance("SHA-256").digest("legacy-salt864200".toByteArray())
            .joinToString("") { "%02x".format(it) }
        context.passcodeDataStore.edit {
            it[stringPreferencesKey("salt")] = "legacy-salt"
            it[hash] = legacy
            it[stringPreferencesKey("credential_type")] = LockCredentialType.Pin.name
            it[intPreferencesKey("hash_version")] = 1
        }
        assertTrue(store.verifyPin("864200"))
        assertFalse(store.verifyPin("864201"))
    }
}
