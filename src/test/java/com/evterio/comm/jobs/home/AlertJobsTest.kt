package com.evterio.comm.jobs.home

import androidx.core.os.bundleOf
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.alerts.AlertsViewModel
import com.evterio.comm.feature.alerts.CrossAppAlertDetailViewModel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.rpc.CrossAppRpcs
import standin.backend.str

/** J55 the alert centre, fed by an event the Nav app raised. (J56 is in CrossAppDetailJobTest.) */
@RunWith(AppStartRunner::class)
class AlertJobsTest {
    private lateinit var app: HomeJobsApp
    private val watcher = CoroutineScope(Dispatchers.Main)

    @After
    fun close() {
        watcher.cancel()
        if (::app.isInitialized) app.close()
    }

    /** An SOS that the Nav app raised for [recipient], projected to Comms. */
    private fun navSos(recipient: String, sender: String): String {
        val id = UUID.randomUUID().toString()
        backend.db.insert(CrossAppRpcs.EVENTS, obj(
            "event_id" to id, "recipient_user_id" to recipient, "source_event_ref" to "nav-sos-$id", "source_app" to "nav",
            "original_source_app" to "nav", "destination_app" to "comms", "event_type" to "sos", "created_at" to nowIso(),
            "sender_user_id" to sender, "latitude" to 59.91, "longitude" to 10.75, "priority" to "critical",
            "event_revision" to 1, "canonical_revision" to 1, "projection_revision" to 1, "notification_state" to "pending",
            "action_payload" to mapOf("sender_callsign" to "BRAVO"), "relay_history" to listOf("nav"), "preview_allowed" to true,
            "safe_preview" to "Team SOS near the river",
        ))
        return id
    }

    private fun row(id: String) = backend.db.first(CrossAppRpcs.EVENTS) { it.str("event_id") == id }!!

    @Test
    fun j55TheAlertCentreShowsAcknowledgesAndClearsANavSos() {
        app = HomeJobsApp(backend, "ALERTS")
        val event = navSos(app.userId, app.otherUser("BRAVO"))
        val alerts = app.viewModel<AlertsViewModel>()
        watcher.launch { alerts.alerts.collect {} }
        app.settle { alerts.alerts.value.any { it.id == "cross-app:$event" } }
        val item = alerts.alerts.value.first { it.id == "cross-app:$event" }
        assertEquals("crossAppAlert/$event", item.route)

        alerts.acknowledge(item.crossApp!!)
        app.settle { row(event).str("projected_acknowledged_at") != null }
        alerts.markRead(item.id)
        assertTrue(item.id in alerts.readAlertIds.value)
        alerts.dismiss(item.id)
        app.settle { alerts.alerts.value.none { it.id == item.id } }
    }

    companion object {
        private lateinit var backend: BackendStandIn

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = BackendStandIn.start()
            System.setProperty("comm.endpoint", backend.url)
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            System.clearProperty("comm.endpoint")
            backend.stop()
        }
    }
}
