package com.evterio.comm.jobs.account

import com.evterio.comm.core.security.SecurePasscodeStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.backend.obj
import standin.backend.str

/**
 * J05: a forgotten local lock is recovered from the unlock screen's "Forgot?" dialog, either with
 * the account's email and password (checked again with the backend; a too short or a wrong
 * password is refused) or with a temporary code an administrator issued for this user (a wrong
 * code is refused); both open the app and demand a new lock (J06's screen).
 */
class ForgottenLockTest : AccountAppFixture() {
    @Test
    fun accountPasswordOrTemporaryCodeRecoversTheLock() {
        goOnline()
        launch()
        waitFor("the account screen") { onAccountScreen() }
        runBlocking { auth.ensureAuthenticated() }
        val email = "forgot.user@mail.example"
        val userId = signUp(email, callsign = "FORGOT1", name = "Forgot User")
        waitFor("the unlock gate") { onUnlockScreen() }
        typePin("112233")
        waitFor("the app") { inApp() }
        // Signed in and online, the app registers this phone with the backend (J67).
        waitFor("this phone's registration") { backend.db.first("devices") { it.str("user_id") == userId } != null }

        leaveAndReturn()
        waitFor("the lock") { onUnlockScreen() }
        typePin("999999")
        typePin("888888")
        tapLast("Forgot?")
        waitForLabel("Recover access")
        type("Account", email)
        type("Password", "short")
        tapLast("Recover")
        waitForLabel("Enter your AnonIncog account password")
        type("Password", "not-the-password")
        tapLast("Recover")
        waitFor("the refusal") { labels().any { "Invalid login credentials" in it } }
        assertFalse(activity.auth.unlocked.value)
        type("Password", PASSWORD)
        tapLast("Recover")
        waitFor("the forced new lock") { onForceNewLock() }
        assertTrue(runBlocking { SecurePasscodeStore(application).mustChange.first() })
        type("6-digit lock code", "445566")
        type("Repeat lock code", "445566")
        tapLast("CREATE NEW LOCK")
        waitFor("the app with the new lock") { inApp() }

        // An administrator's one-time code for this user.
        leaveAndReturn()
        waitFor("the lock") { onUnlockScreen() }
        typePin("445566".reversed())
        tapLast("Forgot?")
        waitForLabel("Recover access")
        backend.db.insert("comms_lock_recovery_codes", obj("user_id" to userId, "code" to "654321"))
        type("Temporary code", "123123")
        tapLast("Redeem")
        waitForLabel("Temporary code is invalid, expired, or already used")
        assertFalse(activity.auth.unlocked.value)
        type("Temporary code", "654321")
        tapLast("Redeem")
        waitFor("the forced new lock after the code") { onForceNewLock() }
        assertNotNull(backend.db.first("comms_lock_recovery_codes") { it.str("code") == "654321" }?.str("used_at"))
        controller.pause().stop().destroy()
    }
}
