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

/** J56 the cross-app alert detail of an event the Nav app raised. */
@RunWith(AppStartRunner::class)
class CrossAppDetailJobTest {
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
    fun j56TheCrossAppDetailLoadsAndAcknowledgesItsEvent() {
        app = HomeJobsApp(backend, "DETAIL")
        val event = navSos(app.userId, app.otherUser("CHARLIE"))
        // The route crossAppAlert/{eventId} hands the id to the view model as its argument.
        val extras = MutableCreationExtras(app.activity.defaultViewModelCreationExtras).apply { set(DEFAULT_ARGS_KEY, bundleOf("eventId" to event)) }
        val detail = ViewModelProvider(app.activity.viewModelStore, app.activity.defaultViewModelProviderFactory, extras)[CrossAppAlertDetailViewModel::class.java]
        app.settle { detail.event.value != null }
        assertEquals("Team SOS near the river", detail.event.value!!.safePreview)
        detail.acknowledge()
        app.settle { detail.status.value == "Acknowledged." }
        assertNotNull(row(event).str("projected_acknowledged_at"))
        assertEquals(2L, row(event).str("projection_revision")!!.toLong())
        // Nav is not installed here: opening in the source says so and records nothing.
        detail.openInSource()
        app.settle { detail.status.value != "Acknowledged." }
        assertEquals(null, row(event).str("projected_opened_at"))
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
