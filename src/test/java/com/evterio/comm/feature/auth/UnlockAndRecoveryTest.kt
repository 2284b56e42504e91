/*
 * Drives AuthViewModel and ForceNewLockViewModel under Robolectric against a fake lock that
 * accepts one PIN and one pattern, a real SecurePasscodeStore, and recovery clients built from one
 * test server. Unlock tests type digits or submit patterns, then wait with settle until the
 * model's state changes, because the PIN and recovery checks finish asynchronously. Recovery tests
 * set the server's token answer and the installation's remote user id, then read whether the model
 * unlocked, which error it shows, and whether the passcode store now demands a forced change. The
 * passcode data store is wiped before each test so stored codes and mustChange never carry over,
 * and the server is closed after each test.
 */
package com.evterio.comm.feature.auth

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.core.security.passcodeDataStore
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseConfigurationValidator
import com.evterio.comm.domain.model.LockMethod
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.repository.AuthRepository
import com.evterio.comm.feature.settings.FakeSettings
import com.evterio.comm.feature.settings.StandInServer
import com.evterio.comm.feature.settings.identityManager
import com.evterio.comm.feature.settings.sessionJson
import com.evterio.comm.feature.settings.settle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Unlocking with the PIN or pattern, the recovery paths, and choosing a new lock afterwards. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UnlockAndRecoveryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    /**
     * A real store over the application's passcode data store; because clearPasscodes wipes it
     * before every test, each test starts with no saved PIN or pattern and with mustChange reading
     * false.
     */
    private val passcodes = SecurePasscodeStore(context)
    /**
     * One fake shared by every model a test builds, so attempts and biometricUnlocks add up across
     * all the models built within that test.
     */
    private val lock = FakeAuth()

    /** Accepts the PIN 123456 and the pattern 0-1-2-5; records every unlock, held while [gate] is open. */
    private class FakeAuth : AuthRepository {
        override val unlocked = MutableStateFlow(false)
        // Every code given to unlock or unlockPattern, in call order; unlock records the code
        // before awaiting the gate, so a held submission already shows up here.
        val attempts = mutableListOf<String>()
        var biometricUnlocks = 0
        // When set, unlock suspends on it until a test completes it, so the model can be checked
        // while a submission is in progress; null lets unlock return at once.
        var gate: CompletableDeferred<Unit>? = null
        override suspend fun unlock(code: String): Boolean {
            attempts += code
            gate?.await()
            return code == "123456"
        }
        // The gate never holds pattern checks; the match is computed first and the attempt is
        // recorded afterwards.
        override suspend fun unlockPattern(pattern: String) = (pattern == "0-1-2-5").also { attempts += pattern }
        // Counted instead of unlocked: the account-recovery test expects exactly one call after a
        // successful recovery.
        override fun unlockBiometric() { biometricUnlocks++ }
        override fun lock() = Unit
    }

    /**
     * Clears every preference in the passcode data store, which is what resets the stored PIN, the
     * stored pattern and the forced-change flag between tests.
     */
    @Before
    fun clearPasscodes() = runBlocking<Unit> { context.passcodeDataStore.edit { it.clear() } }

    @After
    fun stop() = server.close()

    /**
     * Builds a fresh model whose recovery verifier and temporary-lock client share one client and
     * one identity; remoteUserId is the account this installation is linked to, and null leaves it
     * unlinked.
     */
    private fun unlockModel(remoteUserId: String? = null): AuthViewModel {
        val client = server.client()
        val identity = identityManager(context, remoteUserId)
        val auth = SupabaseAuthManager(client, SupabaseConfigurationValidator(), context, SafeDiagnostics(context))
        return AuthViewModel(
            lock,
            passcodes,
            PasscodeRecoveryVerifier(client, identity),
            TemporaryLockRecoveryClient(client, auth, identity),
            FakeSettings(Settings(scrambleKeypad = false)),
        )
    }

    /**
     * Sends one digit call per character; digitToInt throws on anything but a digit, so only digit
     * strings are passed.
     */
    private fun AuthViewModel.type(pin: String) = pin.forEach { digit(it.digitToInt()) }

    @Test
    fun sixthDigitSubmitsAndRecoveryAppearsFromTheSecondFailure() {
        val model = unlockModel()
        // Holding unlock open keeps the model submitting, which is why the seventh digit arrives
        // while the check is still running.
        lock.gate = CompletableDeferred()
        model.type("1111119")
        // The sixth digit submitted; the seventh, typed while the check runs, is ignored.
        assertEquals(listOf("111111"), lock.attempts)
        assertEquals("111111", model.state.value.digits)
        lock.gate?.complete(Unit)
        // Waits for the held check to end; the gate must be completed first, or this wait could
        // never succeed.
        settle { !model.state.value.submitting }
        assertEquals(1, model.state.value.errors)
        assertEquals("", model.state.value.digits)
        assertFalse(model.state.value.showRecovery)

        // A second wrong PIN takes errors from 1 to 2, the count at which showRecovery turns on.
        model.type("222222")
        settle { model.state.value.errors == 2 }
        assertTrue(model.state.value.showRecovery)
        assertFalse(model.state.value.unlocked)

        // The correct PIN unlocks without resetting the error count, which stays at 2.
        model.type("123456")
        settle { model.state.value.unlocked }
        assertEquals(2, model.state.value.errors)
    }

    @Test
    fun aPatternOfFewerThanFourDotsFailsWithoutReachingTheLock() {
        val model = unlockModel()
        // The model rejects this short, malformed pattern on its own: the error count rises to 1
        // and the fake records no attempt.
        model.submitPattern("0--1-2")
        assertEquals("Pattern must use at least four dots", model.state.value.recoveryError)
        assertEquals(1, model.state.value.errors)
        assertTrue(lock.attempts.isEmpty())

        // A valid four-dot pattern then reaches the fake and unlocks.
        model.submitPattern("0-1-2-5")
        settle { model.state.value.unlocked }
    }

    @Test
    fun accountRecoveryChecksItsInputBeforeAnyCall() {
        val model = unlockModel(remoteUserId = "user-1")
        // Both account-input errors are readable right after the call, so these checks happen
        // without waiting.
        model.recoverAccount("   ", "secret-1")
        assertEquals("Enter your AnonIncog email, phone, or callsign", model.state.value.recoveryError)
        model.recoverAccount("ann@mail.example", "12345")
        assertEquals("Enter your AnonIncog account password", model.state.value.recoveryError)
        // The temporary-code check, unlike the two above, is read only after recoverySubmitting
        // clears.
        model.redeemTemporaryCode("12a456")
        settle { !model.state.value.recoverySubmitting }
        assertEquals("Temporary code must be six digits", model.state.value.recoveryError)
        // None of the three bad inputs sent a request to the server.
        assertTrue(server.calls.isEmpty())
        assertFalse(model.state.value.unlocked)
    }

    @Test
    fun recoveryNeedsAnInstallationLinkedToTheAccount() {
        // Well-formed credentials still fail when no remote user is linked, and the model stays
        // locked.
        val model = unlockModel(remoteUserId = null)
        model.recoverAccount("ann@mail.example", "secret-1")
        settle { !model.state.value.recoverySubmitting }
        assertEquals("This installation is not linked to an AnonIncog account yet", model.state.value.recoveryError)
        assertFalse(model.state.value.unlocked)
    }

    @Test
    fun recoveryWithTheLinkedAccountUnlocksAndForcesANewLock() {
        // The token endpoint answers with a session for the same user id the installation is
        // linked to.
        server.answers["/auth/v1/token"] = 200 to sessionJson(userId = "user-1")
        val model = unlockModel(remoteUserId = "user-1")
        // A padded, mixed-case email; the request-body check at the end expects it trimmed and
        // lower-cased.
        model.recoverAccount("  Ann@Mail.Example ", "secret-1")
        settle { model.state.value.unlocked }
        assertNull(model.state.value.recoveryError)
        // Recovery unlocks through a single unlockBiometric call, not through a code.
        assertEquals(1, lock.biometricUnlocks)
        // After recovery, the store requires a new lock to be chosen.
        assertTrue(runBlocking { passcodes.mustChange.first() })
        assertTrue(server.authCalls("token").single().body.contains("\"ann@mail.example\""))
    }

    @Test
    fun recoveryIntoAnotherAccountIsRefused() {
        // Sign-in succeeds, but for a user id other than the linked user-1.
        server.answers["/auth/v1/token"] = 200 to sessionJson(userId = "someone-else")
        val model = unlockModel(remoteUserId = "user-1")
        model.recoverAccount("ann@mail.example", "secret-1")
        settle { !model.state.value.recoverySubmitting }
        assertEquals("That account does not match this Comms installation", model.state.value.recoveryError)
        assertFalse(model.state.value.unlocked)
        // The mismatch is caught before any forced change starts.
        assertFalse(runBlocking { passcodes.mustChange.first() })
    }

    @Test
    fun aNewPinMustBeSixDigitsTypedTwice() {
        val settings = FakeSettings(Settings(lockMethod = LockMethod.Pattern))
        // Starting from Pattern lets the later assertion show that a new PIN switches the lock
        // method to Pin.
        val model = ForceNewLockViewModel(passcodes, settings, lock)
        // Puts the store into the forced-change state, which a successful createPin must clear.
        runBlocking { passcodes.beginForcedChange() }

        // A short PIN and a PIN with a letter both get the length message; two different PINs get
        // the mismatch message. Each error is read without waiting.
        model.createPin("12345", "12345")
        assertEquals("PIN must be exactly six digits", model.state.value.error)
        model.createPin("12345a", "12345a")
        assertEquals("PIN must be exactly six digits", model.state.value.error)
        model.createPin("123456", "654321")
        assertEquals("The two PINs do not match", model.state.value.error)

        model.createPin("123456", "123456")
        settle { model.state.value.complete }
        // The saved PIN verifies, the forced change is cleared, the method becomes Pin, and the
        // new PIN is also passed once to the lock.
        assertTrue(runBlocking { passcodes.verifyPin("123456") })
        assertFalse(runBlocking { passcodes.mustChange.first() })
        assertEquals(LockMethod.Pin, settings.settings.value.lockMethod)
        assertEquals(listOf("123456"), lock.attempts)
    }

    @Test
    fun aNewPatternMustBeDrawnTheSameWayTwice() {
        val settings = FakeSettings()
        val model = ForceNewLockViewModel(passcodes, settings, lock)
        // In pattern mode the pattern is drawn twice through separate calls, not given as one
        // pair.
        model.select(LockMethod.Pattern)

        // Three dots is below the four-dot minimum.
        model.patternEntered("0-1-2")
        assertEquals("Pattern must use at least four dots", model.state.value.error)
        // The first valid draw is kept as firstPattern until a second draw arrives.
        model.patternEntered("0-1-2-5")
        assertEquals("0-1-2-5", model.state.value.firstPattern)
        // A mismatch discards the first draw, so the next two draws start the pair again.
        model.patternEntered("0-1-2-4")
        assertEquals("Patterns did not match. Draw both again.", model.state.value.error)
        assertNull(model.state.value.firstPattern)

        model.patternEntered("0-1-2-5")
        model.patternEntered("0-1-2-5")
        settle { model.state.value.complete }
        assertTrue(runBlocking { passcodes.verifyPattern("0-1-2-5") })
        assertEquals(LockMethod.Pattern, settings.settings.value.lockMethod)
    }
}
