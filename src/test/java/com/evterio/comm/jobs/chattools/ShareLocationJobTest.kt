package com.evterio.comm.jobs.chattools

import com.evterio.comm.jobs.StandInServerRule
import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.feature.chat.ChatLocationShareViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.backend.str

/**
 * From the start: Ann shares where she is in her chat with Bob (see [ChatWithBob]) once,
 * and Bob's device reads the link; live tracking is premium and stays shut for her unpaid account.
 * Robolectric's location shadow stands for the phone's GPS.
 */
@RunWith(AppStartRunner::class)
class ShareLocationJobTest {
    @get:Rule val chat = ChatWithBob(backend)
    private val stage get() = chat.stage

    @Test
    fun j17_oneTimeShareReachesBobAndLiveTrackingStaysShut() {
        val channelId = chat.channelId
        val share = stage.viewModel<ChatLocationShareViewModel>("location", "channelId" to channelId)
        val state = stage.watch(share.state)
        stage.frames { state.value.entitlementChecked }
        assertFalse(state.value.premium)

        // Before Ann allows location access the share only tells her it needs it.
        share.shareCurrent(DestructTimer.Off)
        stage.frames { state.value.notice != null }
        assertEquals("Location permission is required only when you choose to share.", state.value.notice)
        assertNull(backend.db.first("messages") { it.str("sender_user_id") == stage.annId })

        // She allows it; the phone has a GPS fix.
        shadowOf(stage.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(stage.application.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.8584; longitude = 2.2945; accuracy = 12.9f; time = System.currentTimeMillis()
        })
        share.shareCurrent(DestructTimer.Off)
        stage.frames { state.value.notice == "Current location sent. Location access stopped." }
        val sent = backend.db.first("messages") { it.str("sender_user_id") == stage.annId }!!
        assertEquals("\uD83D\uDCCD CURRENT LOCATION\nhttps://maps.google.com/?q=48.858400,2.294500\nAccuracy ~12 m", stage.bob.read(sent.str("id")!!))

        // Live tracking: the unpaid account's gate stays shut, nothing runs and nothing is sent.
        share.startLive(30, DestructTimer.Off)
        stage.frames { true }
        assertFalse(state.value.live)
        assertNull(shadowOf(stage.application).nextStartedService)
        assertTrue(backend.db.select("messages") { it.str("sender_user_id") == stage.annId }.size == 1)
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
