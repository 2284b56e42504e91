package com.evterio.comm.jobs.account

import android.content.Context
import android.hardware.biometrics.BiometricManager
import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.domain.model.LockMethod
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/**
 * J04: the locked app opens on its keypad (the first PIN becomes the lock; a wrong one is refused
 * and leaves it locked) and, with the pattern as lock method, on its pattern grid (a pattern of
 * fewer than four dots and a wrong one are refused). With biometrics switched on and the phone
 * able to use them, the unlock screen offers them; a prompt that cannot run (no key store under
 * Robolectric) leaves the app locked for the PIN.
 */
class UnlockTest : AccountAppFixture() {
    @Test
    fun pinPatternAndBiometricUnlock() {
        launch()
        signUp("unlock.user@mail.example", callsign = "UNLOCK1", name = "Unlock User")
        waitFor("the unlock gate") { onUnlockScreen() }
        typePin("135790")
        waitFor("the app after the first PIN") { inApp() }

        leaveAndReturn()
        waitFor("the lock after returning") { onUnlockScreen() }
        typePin("000000")
        waitForLabel("INCORRECT CODE")
        assertFalse(activity.auth.unlocked.value)
        typePin("135790")
        waitFor("the app after the right PIN") { inApp() }

        // The pattern as lock method, as the forced new lock (J06) or the lock settings leave it.
        runBlocking {
            assertTrue(SecurePasscodeStore(application).replacePattern("0-1-2-5"))
            activity.settings.update(activity.settings.settings.first().copy(lockMethod = LockMethod.Pattern))
        }
        leaveAndReturn()
        waitFor("the lock") { onUnlockScreen() }
        drawPattern(0, 1, 2)
        waitForLabel("Pattern must use at least four dots")
        drawPattern(0, 3, 6, 7)
        waitForLabel("INCORRECT PATTERN")
        assertFalse(activity.auth.unlocked.value)
        drawPattern(0, 1, 2, 5)
        waitFor("the app after the pattern") { inApp() }

        // Biometrics on, and the phone has a strong one enrolled.
        application.getSharedPreferences("anonincog_biometric", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit()
        Shadow.extract<ShadowBiometricManager>(application.getSystemService(BiometricManager::class.java)).apply {
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            setCanAuthenticate(true)
        }
        leaveAndReturn()
        waitFor("the lock") { onUnlockScreen() }
        tapLast("Unlock")
        waitForLabel("Biometric")
        tapLast("Biometric")
        probe.frames()
        assertFalse(activity.auth.unlocked.value)
        drawPattern(0, 1, 2, 5)
        waitFor("the app after the pattern") { inApp() }
        controller.pause().stop().destroy()
    }
}
