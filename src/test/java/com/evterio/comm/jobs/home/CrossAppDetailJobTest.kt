package com.evterio.comm.jobs.home

import com.evterio.comm.jobs.StandInServerRule
import androidx.core.os.bundleOf
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.alerts.CrossAppAlertDetailViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/** The cross-app alert detail of an event the Nav app raised. */
@RunWith(AppStartRunner::class)
class CrossAppDetailJobTest {
    private lateinit var app: HomeJobsApp

    @After
    fun close() {
        if (::app.isInitialized) app.close()
    }

    @Test
    fun j56TheCrossAppDetailLoadsAndAcknowledgesItsEvent() {
        app = HomeJobsApp(backend, "DETAIL")
        val event = app.navSos(app.otherUser("CHARLIE"))
        // The route crossAppAlert/{eventId} hands the id to the view model as its argument.
        val extras = MutableCreationExtras(app.activity.defaultViewModelCreationExtras).apply { set(DEFAULT_ARGS_KEY, bundleOf("eventId" to event)) }
        // A provider over the activity's store and default factory, given these extras, hands the
        // id argument to the view model.
        val detail = ViewModelProvider(app.activity.viewModelStore, app.activity.defaultViewModelProviderFactory, extras)[CrossAppAlertDetailViewModel::class.java]
        // The event loads asynchronously, so settle waits for a non-null value.
        app.settle { detail.event.value != null }
        assertEquals("Team SOS near the river", detail.event.value!!.safePreview)
        detail.acknowledge()
        app.settle { detail.status.value == "Acknowledged." }
        assertNotNull(app.crossAppEvent(event).str("projected_acknowledged_at"))
        assertEquals(2L, app.crossAppEvent(event).str("projection_revision")!!.toLong())
        // Nav is not installed here: opening in the source says so and records nothing.
        detail.openInSource()
        // Waits for any status other than the acknowledgement, which is the message that the
        // source app is missing.
        app.settle { detail.status.value != "Acknowledged." }
        // Because nothing is recorded, projected_opened_at stays null.
        assertEquals(null, app.crossAppEvent(event).str("projected_opened_at"))
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
