package com.evterio.comm.jobs.settings

import android.content.Intent
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.crossapp.CrossAppAlertMode
import com.evterio.comm.core.crossapp.CrossAppAlertPolicyStore
import com.evterio.comm.core.crossapp.SharedPreferencesCrossAppAlertPolicyPersistence
import com.evterio.comm.core.security.PrivacyGesturePoint
import com.evterio.comm.core.security.PrivacyGestureSample
import com.evterio.comm.core.settings.DataStoreSettingsRepository
import com.evterio.comm.domain.model.AppAppearance
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.model.PanicGesture
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.feature.settings.PrivacyGestureEnrollmentViewModel
import com.evterio.comm.feature.settings.SettingsViewModel
import com.evterio.comm.jobs.StandInServerRule
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.Date
import java.util.Enumeration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * The settings hub and its screens (notifications and calls, chats, app lock, cross-app
 * alerts, appearance, wallpaper, privacy gestures, privacy lockdown, reset identity, diagnostics),
 * tapped from the app's start against the backend stand-in.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsHubJobTest {
    /**
     * Builds a new repository on each call and takes the first emission of its flow, which is the
     * value stored at that moment.
     */
    private fun settings(app: SettingsApp): Settings = runBlocking { DataStoreSettingsRepository(app.application).settings.first() }

    /**
     * Polls the stored settings through app.waitFor, which runs frames until the condition holds
     * or throws after 30 seconds with the screen and diagnostics in its message.
     */
    private fun waitForSetting(app: SettingsApp, what: String, condition: (Settings) -> Boolean) =
        app.waitFor(what) { condition(settings(app)) }

    /**
     * Presses back through the dispatcher, as the system back key would.
     */
    private fun back(app: SettingsApp) {
        app.activity.onBackPressedDispatcher.onBackPressed()
        // The next step taps a hub entry, so a screen that does not return to the hub fails here
        // instead.
        app.waitFor("the hub") { "SETTINGS" in app.labels() }
    }

    /** A zigzag of [size] pixels drawn as one stroke. */
    private fun zigzag(size: Float, turns: Int = 6) = PrivacyGestureSample(listOf((0..turns * 5).map { i ->
        PrivacyGesturePoint(x = (i % 10).let { if (it <= 5) it else 10 - it } * size / 5f, y = i * size / (turns * 5f))
    }))

    @Test
    fun theSettingsHubAndItsScreensChangeWhatTheySay() {
        val backend = server.backend
        val app = SettingsApp(backend, "hub.tester@mail.example")
        app.tap("Settings")
        app.waitFor("the hub") { "SETTINGS" in app.labels() }
        // Every listed section must appear on the hub.
        listOf("NOTIFICATIONS & CALLS", "CHATS", "APP LOCK", "CROSS-APP ALERTS", "DIAGNOSTICS", "FEEDBACK", "ABOUT", "RESET IDENTITY")
            .forEach { assertTrue("hub shows $it", it in app.labels()) }

        // Notifications and calls: "Silence Comms" turns do-not-disturb on.
        app.tap("NOTIFICATIONS & CALLS")
        app.waitFor("notification settings") { "Silence Comms" in app.labels() }
        app.tap("Silence Comms")
        // The setting is written asynchronously, so it is polled rather than read once.
        waitForSetting(app, "do not disturb") { it.doNotDisturb }
        back(app)

        // Chats: read receipts off reaches the account's privacy settings on the server.
        app.tap("CHATS")
        app.waitFor("chat settings") { "Read receipts" in app.labels() }
        // Takes the first switch after the label in semantics order, since the nodes carry no
        // bounds under Robolectric.
        app.toggle("Read receipts")
        waitForSetting(app, "read receipts off") { !it.readReceipts }
        app.waitFor("privacy settings on the server") {
            backend.db.first("privacy_settings") { it.str("user_id") == app.userId }?.str("read_receipts") == "false"
        }
        back(app)

        // App lock: the keypad scramble switch.
        val scrambled = settings(app).scrambleKeypad
        app.tap("APP LOCK")
        app.waitFor("app lock settings") { "Scramble keypad" in app.labels() }
        app.toggle("Scramble keypad")
        // Compared with the value read before the tap, so the step holds whichever default the
        // keypad scramble starts from.
        waitForSetting(app, "scramble changed") { it.scrambleKeypad != scrambled }
        back(app)

        // Cross-app alerts: the first source muted, kept in the policy store.
        app.tap("CROSS-APP ALERTS")
        app.waitFor("cross-app alert settings") { "MUTE" in app.labels() }
        app.tap("MUTE")
        // A separate store over the app's SharedPreferences reads the mode the screen stored; it
        // is asserted at once, with no waiting.
        val policy = CrossAppAlertPolicyStore(persistence = SharedPreferencesCrossAppAlertPolicyPersistence(app.application))
        assertEquals(CrossAppAlertMode.MUTE, policy.mode(policy.supportedSources.first()))
        back(app)

        // Appearance and wallpaper (the picker is the system's GetContent).
        app.tap(AppAppearance.Oled.label)
        waitForSetting(app, "appearance") { it.appearance == AppAppearance.Oled }
        // Choosing the appearance returns to the hub, where the wallpaper entry is.
        app.waitFor("the hub again") { "CHOOSE WALLPAPER" in app.labels() }
        app.tap("CHOOSE WALLPAPER")
        // The picker is not run; the test only checks that a GET_CONTENT intent was started.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(app.activity).nextStartedActivity?.action)

        // Hide and reveal gestures chosen back to back: both choices stay.
        val model = app.viewModel(SettingsViewModel::class.java)
        model.selectActivationGesture(PanicGesture.TripleTap)
        model.selectRevealGesture(PanicGesture.TwoFingerSwipeDown)
        // Both gestures must be kept, so the second selection may not overwrite the first.
        waitForSetting(app, "both gestures") {
            it.panicActivationGesture == PanicGesture.TripleTap && it.panicDeactivationGesture == PanicGesture.TwoFingerSwipeDown
        }

        // Privacy gesture enrollment: its screen opens from the hub; a too small drawing is
        // refused, two matching ones and the app-lock PIN make the custom hide gesture.
        app.tap("DRAW CUSTOM HIDE GESTURE")
        app.waitFor("gesture enrollment") { "PRIVACY GESTURE" in app.labels() }
        // The screen only has to open; enrollment below is driven through the view model.
        back(app)
        // The activity's own instance, built by the Hilt factory, not the one the enrollment
        // screen held.
        val enrollment = app.viewModel(PrivacyGestureEnrollmentViewModel::class.java)
        // With one turn, i runs 0 to 5 and x = i·20/5 rises from 0 to 20 without turning back, a
        // 20-pixel stroke that is refused as too small.
        enrollment.submitSample(zigzag(20f, turns = 1))
        assertEquals("Use a larger gesture with several direction changes.", enrollment.state.value.error)
        // Six turns give 31 points: x climbs to 400 and falls back to 0 every ten points while y
        // rises to 400; the 410-pixel copy is close enough to match.
        enrollment.submitSample(zigzag(400f))
        enrollment.submitSample(zigzag(410f))
        assertTrue(enrollment.state.value.readyForAuthentication)
        // The same PIN that SettingsApp typed on the unlock screen when the app started.
        enrollment.confirmPin("246810")
        waitForSetting(app, "custom hide gesture") { it.panicActivationGesture == PanicGesture.Custom }

        // Privacy lockdown: the whole preset in one tap.
        app.tap("ENABLE LOCKDOWN")
        // The preset turns screenshot protection on, read receipts off and the disappearing timer
        // to 24 hours.
        waitForSetting(app, "lockdown") { it.screenshotProtection && !it.readReceipts && it.defaultDisappearingTimer == DestructTimer.Hours24 }
        app.waitFor("the button's new label") { "LOCKDOWN ACTIVE" in app.labels() }

        // Reset identity: a new device identity with new keys, registered again.
        val oldDevice = runBlocking { app.application.localIdentityManager.getOrCreate().deviceId }
        app.tap("RESET IDENTITY")
        app.waitFor("confirmation") { "Reset identity?" in app.labels() }
        // The phone's Android Keystore, which the JVM lacks: an empty in-memory key store under its name.
        Security.insertProviderAt(AndroidKeyStoreStandIn, 1)
        // Put at position 1 so that a lookup of "AndroidKeyStore" finds MemoryKeyStore; the
        // finally removes it even when the wait times out.
        try {
            app.tap("RESET")
            app.waitFor("the new device registered") {
                backend.db.first("devices") { it.str("user_id") == app.userId && it.str("id") != oldDevice } != null
            }
        } finally {
            Security.removeProvider(AndroidKeyStoreStandIn.name)
        }
        assertNotEquals(oldDevice, runBlocking { app.application.localIdentityManager.getOrCreate().deviceId })

        // Diagnostics: the report and its clearing.
        app.tap("DIAGNOSTICS")
        // The report is one label, found by its heading.
        app.waitFor("diagnostics report") { app.labels().any { it.startsWith("AnonIncog Comms Diagnostics") } }
        val report = app.labels().first { it.startsWith("AnonIncog Comms Diagnostics") }
        assertTrue(report, "App version=0.9.53 (195)" in report)
        app.tap("CLEAR DIAGNOSTICS")
        // At most one entry may remain after clearing.
        app.waitFor("diagnostics cleared") { app.application.diagnostics.entries.value.size <= 1 }
        app.close()
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
    }
}

/** Provides "AndroidKeyStore" as an in-memory PKCS#12 store, for the identity reset's key deletion. */
private object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory Android Keystore for tests") {
    /**
     * Provider is Serializable; this keeps the single object when it is read back.
     */
    private fun readResolve(): Any = AndroidKeyStoreStandIn

    init {
        // The JCA looks up a KeyStore of that type by class name and creates it by reflection with
        // its no-argument constructor.
        put("KeyStore.AndroidKeyStore", MemoryKeyStore::class.java.name)
    }
}

/**
 * Each instance wraps its own PKCS#12 store held in memory, and every call is passed on to it.
 */
internal class MemoryKeyStore : KeyStoreSpi() {
    /**
     * Loading with no stream and no password leaves the store empty but ready for use.
     */
    private val store: KeyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
    override fun engineGetKey(alias: String, password: CharArray?): Key? = store.getKey(alias, password)
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = store.getCertificateChain(alias)
    override fun engineGetCertificate(alias: String): Certificate? = store.getCertificate(alias)
    override fun engineGetCreationDate(alias: String): Date? = store.getCreationDate(alias)
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        store.setKeyEntry(alias, key, password, chain)
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = store.setKeyEntry(alias, key, chain)
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = store.setCertificateEntry(alias, cert)
    override fun engineDeleteEntry(alias: String) = store.deleteEntry(alias)
    override fun engineAliases(): Enumeration<String> = store.aliases()
    override fun engineContainsAlias(alias: String): Boolean = store.containsAlias(alias)
    override fun engineSize(): Int = store.size()
    override fun engineIsKeyEntry(alias: String): Boolean = store.isKeyEntry(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = store.isCertificateEntry(alias)
    override fun engineGetCertificateAlias(cert: Certificate): String? = store.getCertificateAlias(cert)
    /**
     * Nothing is written out, so keys live only as long as this instance.
     */
    override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
    /**
     * Loading leaves the store as it is, so the app's usual load call succeeds on the in-memory
     * store.
     */
    override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
}
