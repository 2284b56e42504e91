package com.evterio.comm.jobs.home

import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.alerts.AlertsViewModel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/** The alert centre, fed by an event the Nav app raised. (The cross-app alert detail is in CrossAppDetailJobTest.) */
@RunWith(AppStartRunner::class)
class AlertJobsTest {
    private lateinit var app: HomeJobsApp

    @After
    fun close() {
        // The app is built only inside the test, so it is closed only if the test got that far.
        if (::app.isInitialized) app.close()
    }

    @Test
    fun j55TheAlertCentreShowsAcknowledgesAndClearsANavSos() {
        app = HomeJobsApp(backend, "ALERTS")
        val event = app.navSos(app.otherUser("BRAVO"))
        val alerts = app.viewModel<AlertsViewModel>()
        app.watcher.launch { alerts.alerts.collect {} }
        // A cross-app alert's id is "cross-app:" plus the event id, and its route is
        // "crossAppAlert/" plus the event id.
        app.settle { alerts.alerts.value.any { it.id == "cross-app:$event" } }
        val item = alerts.alerts.value.first { it.id == "cross-app:$event" }
        assertEquals("crossAppAlert/$event", item.route)

        alerts.acknowledge(item.crossApp!!)
        app.settle { app.crossAppEvent(event).str("projected_acknowledged_at") != null }
        alerts.markRead(item.id)
        assertTrue(item.id in alerts.readAlertIds.value)
        alerts.dismiss(item.id)
        // Dismissing waits until no alert with that id is left in the list.
        app.settle { alerts.alerts.value.none { it.id == item.id } }
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
