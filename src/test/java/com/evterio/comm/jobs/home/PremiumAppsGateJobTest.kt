package com.evterio.comm.jobs.home

import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.home.PremiumHomeAppWidgetsViewModel
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The AnonIncog apps widget: its premium gate stays shut for an unpaid account.
 * Alone in its class: the account must be the process's first start for the app's own session
 * check (SupabaseAuthManager.ensureAuthenticated) to pass (see HomeJobsApp).
 */
@RunWith(AppStartRunner::class)
class PremiumAppsGateJobTest {
    private lateinit var app: HomeJobsApp

    @After
    fun close() {
        if (::app.isInitialized) app.close()
    }

    @Test
    fun j49TheAppsWidgetStaysShutForAnUnpaidAccount() {
        app = HomeJobsApp(backend, "APPSWIDGET")
        val apps = app.viewModel<PremiumHomeAppWidgetsViewModel>()
        app.settle { !apps.state.value.loading }
        apps.refresh()
        app.settle { !apps.state.value.loading }
        assertFalse(apps.state.value.premium)
        assertTrue(apps.state.value.apps.isEmpty())
        assertNull(apps.state.value.error)
        assertTrue(backend.requests.any { "rpc/my_app_entitlements_v1" in it })
        assertTrue("the widget list is never asked for", backend.requests.none { "list_my_premium_home_app_widgets_v1" in it })
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
