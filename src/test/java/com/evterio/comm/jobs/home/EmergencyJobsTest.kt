package com.evterio.comm.jobs.home

import com.evterio.comm.jobs.StandInServerRule
import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.panic.PanicModeStore
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.PanicGesture
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.feature.settings.PanicSettingsViewModel
import com.evterio.comm.feature.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.backend.rpc.SosRpcs
import standin.backend.str

/**
 * Community SOS and local check-ins, on the emergency screen opened from Settings by taps
 * from the app's start (its account screen: that test runs first); panic mode and emergency
 * lock settings. A tall screen keeps every row of the emergency screen composed.
 */
@RunWith(AppStartRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "w411dp-h1600dp")
class EmergencyJobsTest {
    private lateinit var app: HomeJobsApp
    private val watcher = CoroutineScope(Dispatchers.Main)

    @After
    fun close() {
        watcher.cancel()
        if (::app.isInitialized) app.close()
    }

    private fun fixAt(latitude: Double, longitude: Double) {
        shadowOf(app.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.application.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 10f
            time = System.currentTimeMillis()
        })
    }

    /** Runs the app until what the screen shows passes [seen]; its lazy lists are measured as a frame would. */
    private fun shows(seen: (List<String>) -> Boolean) = app.settle { app.probe.layout(); seen(app.probe.labels()) }

    /** Scrolls Home's list to its last row, as a finger would. */
    private fun scrollHomeToEnd() {
        app.probe.layout()
        val list = app.probe.nodes().filter { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            .maxBy { it.config.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount ?: 0 }
        list.config[SemanticsActions.ScrollToIndex].action!!.invoke(list.config[SemanticsProperties.CollectionInfo].rowCount - 1)
        app.probe.frames()
    }

    @Test
    fun j58_j60TheEmergencyScreenFromSettingsReceivesSharesAndChecksIn() {
        app = HomeJobsApp(backend, "SOSANN")
        val bravo = app.otherUser("BRAVO")
        app.rpcAs(bravo, "set_community_sos_receive", "p_enabled" to true)
        app.rpcAs(bravo, "send_community_sos", "p_category" to "Medical", "p_message" to "Ankle", "p_people_count" to 1,
            "p_help_needed" to "Ankle", "p_latitude" to 51.501, "p_longitude" to -0.12, "p_accuracy_m" to 8.0, "p_radius_m" to 5000)
        HomeScreenUser(app).unlock()
        app.probe.tap("Settings")
        shows { "EMERGENCY" in it && "Home page" in it }
        // The Home page (for the check-ins later) is turned on here too.
        app.probe.tap("Home page")
        app.probe.tap("EMERGENCY")
        shows { "emergency" in it && app.probe.enabled("Receive nearby SOS") }

        // Reception starts off, so Bravo's SOS is not listed until the switch turns it on.
        assertFalse(app.probe.labels().any { it.startsWith("#BRAVO") })
        app.probe.tap("Receive nearby SOS")
        shows { "#BRAVO Medical — needs help" in it }
        app.probe.tap("Help")
        shows { "1 ack" in it }
        assertEquals(app.userId, backend.db.select(SosRpcs.ACKS).single().str("user_id"))

        fixAt(51.5, -0.121)
        app.probe.tap("Red")
        shows { "Fire / smoke" in it }
        app.probe.tap("Fire / smoke")
        shows { "I'm OK now (cancel)" in it }
        // Bravo, receiving within 5 km, sees the SOS.
        val nearBravo = (app.rpcAs(bravo, "list_nearby_community_sos") as JsonArray).map { it.jsonObject }
        assertEquals(listOf("Red" to "Fire / smoke"), nearBravo.map { it.str("category") to it.str("message") })
        app.probe.tap("I'm OK now (cancel)")
        shows { "I'm OK now (cancel)" !in it && app.probe.enabled("Receive nearby SOS") }
        assertTrue((app.rpcAs(bravo, "list_nearby_community_sos") as JsonArray).isEmpty())

        // "All Safe" is kept as a local check-in, listed in the history that Home's Check-ins
        // widget (added in Home's editor) opens.
        app.probe.tap("All Safe")
        app.probe.tap("Home")
        shows { "HOME" in it }
        app.probe.tap("EDIT")
        scrollHomeToEnd()
        shows { "ADD CHECK-INS" in it }
        app.probe.tap("ADD CHECK-INS")
        shows { "CHECK-INS" in it }
        app.probe.tap("CHECK-INS")
        shows { "CHECK-IN HISTORY" in it && "Safe" in it }
    }

    @Test
    fun j61PanicRecipientsAndTheLockGesturesAreKept() {
        app = HomeJobsApp(backend, "PANIC")
        PanicModeStore.get(app.application).clear()
        val panic = app.viewModel<PanicSettingsViewModel>()
        val ice = InRangeContact(id = "ice-1", deviceId = "d1", callsign = "ICE", displayName = "Ice", publicIdentityKey = "",
            keyFingerprint = "", trustStatus = TrustStatus.Trusted, createdAt = 1L, isIce = true)
        panic.toggle(ice)
        panic.setShareLocation(true)
        assertEquals(setOf("ice-1"), panic.state.value.recipientContactIds)
        assertTrue(panic.state.value.shareLastKnownLocation)
        assertTrue(PanicModeStore.get(app.application).activate())
        panic.setEnabled(false)
        assertTrue("an active lock is not switched off without authorization", panic.state.value.enabled)
        panic.deactivateAuthorized()
        assertFalse(panic.state.value.active)

        val settings = app.viewModel<SettingsViewModel>()
        watcher.launch { settings.settings.collect {} }
        app.settle { settings.settings.value.panicActivationGesture != PanicGesture.TripleTap }
        // One choice at a time, as the settings screen's selectors make them.
        settings.selectActivationGesture(PanicGesture.TripleTap)
        app.settle { settings.settings.value.panicActivationGesture == PanicGesture.TripleTap }
        settings.selectRevealGesture(PanicGesture.TwoFingerSwipeDown)
        app.settle { settings.settings.value.panicDeactivationGesture == PanicGesture.TwoFingerSwipeDown }
        assertEquals(setOf(PanicGesture.TripleTap), settings.settings.value.panicActivationGestures)
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
