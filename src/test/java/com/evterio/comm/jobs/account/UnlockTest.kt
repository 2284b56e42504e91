package com.evterio.comm.jobs.account

import android.content.Context
import android.hardware.biometrics.BiometricManager
import com.evterio.comm.domain.model.LockMethod
import com.evterio.comm.jobs.typePin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/**
 * The locked app opens on its keypad (the first PIN becomes the lock; a wrong one is refused
 * and leaves it locked) and, once Settings' APP LOCK made the pattern the lock method, on its
 * pattern grid (a pattern of fewer than four dots and a wrong one are refused). With biometrics
 * switched on and the phone able to use them, the unlock screen offers them; a prompt that cannot
 * run (no key store under Robolectric) leaves the app locked for the pattern.
 */
class UnlockTest : AccountAppFixture() {
    @Test
    fun pinPatternAndBiometricUnlock() {
        launch()
        createAccount("unlock.user@mail.example", callsign = "UNLOCK1", name = "Unlock User")
        probe.typePin("135790")
        waitFor("the app after the first PIN") { inApp() }

        leaveAndReturn()
        waitFor("the lock after returning") { onUnlockScreen() }
        probe.typePin("000000")
        waitForLabel("INCORRECT CODE")
        assertFalse(activity.auth.unlocked.value)
        probe.typePin("135790")
        waitFor("the app after the right PIN") { inApp() }

        // Settings > APP LOCK > Pattern: the new lock is drawn twice on the forced new lock screen.
        openSettings("APP LOCK")
        waitForLabel("LOCK METHOD")
        probe.tap("Pattern")
        waitForLabel("Draw a pattern using at least four dots")
        val caption = "Selected dots react briefly. No connecting lines or trace are drawn."
        drawPattern(0, 1, 2, 5, caption = caption, gapDp = 10)
        waitForLabel("Draw the same pattern again")
        drawPattern(0, 1, 2, 5, caption = caption, gapDp = 10)
        waitFor("the app with the pattern lock") { inApp() }
        assertEquals(LockMethod.Pattern, runBlocking { activity.settings.settings.first().lockMethod })

        leaveAndReturn()
        waitFor("the lock") { onUnlockScreen() }
        drawPattern(0, 1, 2)
        waitForLabel("Pattern must use at least four dots")
        drawPattern(0, 3, 6, 7)
        waitForLabel("INCORRECT PATTERN")
        assertFalse(activity.auth.unlocked.value)
        drawPattern(0, 1, 2, 5)
        waitFor("the app after the pattern") { inApp() }

        // Biometrics on (Settings' switch enrols a key, which Robolectric has no store for), and
        // the phone has a strong one enrolled.
        application.getSharedPreferences("anonincog_biometric", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit()
        Shadow.extract<ShadowBiometricManager>(application.getSystemService(BiometricManager::class.java)).apply {
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            setCanAuthenticate(true)
        }
        leaveAndReturn()
        waitFor("the lock") { onUnlockScreen() }
        probe.tapLast("Unlock")
        waitForLabel("Biometric")
        probe.tapLast("Biometric")
        assertFalse(activity.auth.unlocked.value)
        drawPattern(0, 1, 2, 5)
        waitFor("the app after the pattern") { inApp() }
        controller.pause().stop().destroy()
    }
}
