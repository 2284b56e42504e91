package com.evterio.comm.jobs.home

import com.evterio.comm.jobs.StandInServerRule
import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.panic.PanicModeStore
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.PanicGesture
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.feature.emergency.EmergencyViewModel
import com.evterio.comm.feature.settings.PanicSettingsViewModel
import com.evterio.comm.feature.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.backend.rpc.SosRpcs
import standin.backend.str

/** J58 community SOS, J60 local check-ins, J61 panic mode and emergency lock settings. */
@RunWith(AppStartRunner::class)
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

    @Test
    fun j58CommunitySosIsSharedReceivedNearbyAcknowledgedAndEnded() {
        app = HomeJobsApp(backend, "SOSANN")
        val bravo = app.otherUser("BRAVO")
        app.rpcAs(bravo, "set_community_sos_receive", "p_enabled" to true)
        app.rpcAs(bravo, "send_community_sos", "p_category" to "Medical", "p_message" to "Ankle", "p_people_count" to 1,
            "p_help_needed" to "Ankle", "p_latitude" to 51.501, "p_longitude" to -0.12, "p_accuracy_m" to 8.0, "p_radius_m" to 5000)
        val model = app.viewModel<EmergencyViewModel>()
        app.settle { !model.shared.value.working }
        assertFalse(model.shared.value.receiveEnabled)
        assertTrue(model.shared.value.events.isEmpty())

        model.setReceive(true)
        app.settle { model.shared.value.events.isNotEmpty() }
        val received = model.shared.value.events.single()
        assertEquals("BRAVO", received.senderCallsign)
        assertEquals("Medical", received.category)

        model.acknowledge(received.stableId)
        app.settle { backend.db.select(SosRpcs.ACKS).isNotEmpty() && !model.shared.value.working }
        assertEquals(app.userId, backend.db.select(SosRpcs.ACKS).single().str("user_id"))

        fixAt(51.5, -0.121)
        model.sendShared("Fire", "Smoke on floor 2")
        app.settle { model.shared.value.activeEventId != null && !model.shared.value.working }
        assertNull(model.shared.value.errorMessage)
        // Bravo, receiving within 5 km, sees the SOS and who acknowledged theirs.
        val nearBravo = (app.rpcAs(bravo, "list_nearby_community_sos") as JsonArray).map { it.jsonObject }
        assertEquals(listOf(model.shared.value.activeEventId), nearBravo.map { it.str("event_id") })
        assertEquals("Smoke on floor 2", nearBravo.single()["message"]!!.jsonPrimitive.content)

        model.endShared()
        app.settle { model.shared.value.activeEventId == null && !model.shared.value.working }
        assertTrue((app.rpcAs(bravo, "list_nearby_community_sos") as JsonArray).isEmpty())
    }

    @Test
    fun j60AllSafeIsKeptAsALocalCheckIn() {
        app = HomeJobsApp(backend, "CHECKIN")
        val model = app.viewModel<EmergencyViewModel>()
        watcher.launch { model.history.collect {} }
        model.submit("All Safe")
        app.settle { model.history.value.isNotEmpty() }
        assertEquals("All Safe", model.history.value.single().category)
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
