package com.evterio.comm.jobs.account

import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.jobs.goOnline
import com.evterio.comm.jobs.typePin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.backend.obj
import standin.backend.str

/**
 * A forgotten local lock is recovered from the unlock screen's "Forgot?" dialog, either with
 * the account's email and password (checked again with the backend; a too short or a wrong
 * password is refused) or with a temporary code an administrator issued for this user (a wrong
 * code is refused); both open the app and demand a new lock.
 */
class ForgottenLockTest : AccountAppFixture() {
    @Test
    fun accountPasswordOrTemporaryCodeRecoversTheLock() {
        application.goOnline()
        launch()
        waitFor("the account screen") { onAccountScreen() }
        val email = "forgot.user@mail.example"
        val userId = createAccount(email, callsign = "FORGOT1", name = "Forgot User")
        probe.typePin("112233")
        waitFor("the app") { inApp() }
        // Signed in and online, the app registers this phone with the backend.
        waitFor("this phone's registration") { backend.db.first("devices") { it.str("user_id") == userId } != null }

        leaveAndReturn()
        waitFor("the lock") { onUnlockScreen() }
        probe.typePin("999999")
        probe.typePin("888888")
        probe.tapLast("Forgot?")
        waitForLabel("Recover access")
        probe.type("Account", email)
        probe.type("Password", "short")
        probe.tapLast("Recover")
        waitForLabel("Enter your AnonIncog account password")
        probe.type("Password", "not-the-password")
        probe.tapLast("Recover")
        waitFor("the refusal") { labels().any { "Invalid login credentials" in it } }
        assertFalse(activity.auth.unlocked.value)
        probe.type("Password", PASSWORD)
        probe.tapLast("Recover")
        waitFor("the forced new lock") { onForceNewLock() }
        assertTrue(runBlocking { SecurePasscodeStore(application).mustChange.first() })
        probe.type("6-digit lock code", "445566")
        probe.type("Repeat lock code", "445566")
        probe.tapLast("CREATE NEW LOCK")
        waitFor("the app with the new lock") { inApp() }

        // An administrator's one-time code for this user.
        leaveAndReturn()
        waitFor("the lock") { onUnlockScreen() }
        probe.typePin("445566".reversed())
        probe.tapLast("Forgot?")
        waitForLabel("Recover access")
        backend.db.insert("comms_lock_recovery_codes", obj("user_id" to userId, "code" to "654321"))
        probe.type("Temporary code", "123123")
        probe.tapLast("Redeem")
        waitForLabel("Temporary code is invalid, expired, or already used")
        assertFalse(activity.auth.unlocked.value)
        probe.type("Temporary code", "654321")
        probe.tapLast("Redeem")
        waitFor("the forced new lock after the code") { onForceNewLock() }
        assertNotNull(backend.db.first("comms_lock_recovery_codes") { it.str("code") == "654321" }?.str("used_at"))
        controller.pause().stop().destroy()
    }
}
