package com.evterio.comm.jobs.home

import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.home.HomeDashboardState
import com.evterio.comm.feature.home.HomeWidgetId
import com.evterio.comm.feature.home.PremiumHomeAppWidgetsViewModel
import kotlinx.serialization.json.JsonArray
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.obj

/**
 * The AnonIncog apps widget: its premium gate stays shut for an unpaid account, and a paid one
 * sees a card for each registered app.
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
    fun j49TheAppsWidgetStaysShutForAnUnpaidAccountAndShowsEachAppWhenPaid() {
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

        // Paid (answered so by this test alone): two sister apps of the same name each get their
        // card in Home's apps widget.
        backend.rpcs["my_app_entitlements_v1"] = { call -> call.user(); JsonArray(listOf(obj("app_key" to "ir_comm", "tier" to "premium"))) }
        listOf("nav_phone", "nav_tablet").forEach { key ->
            backend.db.insert("premium_home_app_widgets", obj("user_id" to app.userId, "app_key" to key, "app_name" to "AnonIncog Nav", "widget_kind" to "activity", "pending_count" to 1))
        }
        HomeDashboardState(app.application).apply {
            enable(HomeWidgetId.ANONINCOG_APPS)
            moveBy(HomeWidgetId.ANONINCOG_APPS, -order.size)
        }
        val user = HomeScreenUser(app)
        user.unlock()
        user.openHome()
        app.settle { app.probe.labels().count { it == "NAV" } == 2 }
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
