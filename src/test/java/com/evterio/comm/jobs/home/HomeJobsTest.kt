package com.evterio.comm.jobs.home

import com.evterio.comm.jobs.StandInServerRule
import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.home.HomeDashboardState
import com.evterio.comm.feature.home.HomeWeatherViewModel
import com.evterio.comm.feature.home.HomeWidgetId
import com.evterio.comm.feature.home.SafetyTimerStore
import com.evterio.comm.feature.home.SafetyTimerWorker
import com.evterio.comm.feature.home.WeatherTemperatureUnit
import com.evterio.comm.feature.waypoints.WaypointDrawerViewModel
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The Home dashboard and its widgets: arranging it, weather, safety timer; the waypoint
 * drawer's own store. (The apps widget, the translator,
 * the AI gate and the other widgets are in classes of their own.)
 */
@RunWith(AppStartRunner::class)
class HomeJobsTest {
    private lateinit var app: HomeJobsApp

    @After
    fun close() {
        if (::app.isInitialized) app.close()
    }

    @Test
    fun j47TheDashboardIsArrangedAndKeptAcrossStarts() {
        app = HomeJobsApp(backend, "ARRANGE")
        val dashboard = HomeDashboardState(app.application)
        // The translator's default is recorded rather than assumed, so the toggle is checked as a
        // flip of whatever it was.
        val translatorShown = HomeWidgetId.TRANSLATOR in dashboard.enabled
        dashboard.toggle(HomeWidgetId.TRANSLATOR)
        dashboard.enable(HomeWidgetId.SAFETY_TIMER)
        dashboard.disable(HomeWidgetId.FAVORITES)
        dashboard.toggle(HomeWidgetId.QUICK_AI)
        // moveDown shifts weather one place later, so a widget at index 3 is expected at index 4;
        // this requires weather not to be last already.
        val before = dashboard.order.indexOf(HomeWidgetId.WEATHER)
        dashboard.moveDown(HomeWidgetId.WEATHER)
        // A fresh instance reads from storage, so every check below proves a change was persisted.
        val again = HomeDashboardState(app.application)
        assertEquals(!translatorShown, HomeWidgetId.TRANSLATOR in again.enabled)
        assertTrue(HomeWidgetId.SAFETY_TIMER in again.enabled)
        assertFalse(HomeWidgetId.FAVORITES in again.enabled)
        assertFalse("Quick AI is not toggled from the editor", HomeWidgetId.QUICK_AI in again.enabled)
        assertEquals(before + 1, again.order.indexOf(HomeWidgetId.WEATHER))
        // reset is checked through yet another instance, against the default set of six widgets.
        again.reset()
        assertEquals(
            setOf(HomeWidgetId.UNREAD_INBOX, HomeWidgetId.FRIENDS_STORIES, HomeWidgetId.QUICK_MESSAGE, HomeWidgetId.FAVORITES, HomeWidgetId.WEATHER, HomeWidgetId.STATUS),
            HomeDashboardState(app.application).enabled,
        )
    }

    @Test
    fun j48WeatherPlacesAreFoundAddedAndRefreshedFromTheWeatherServices() {
        app = HomeJobsApp(backend, "WEATHER")
        val weather = app.viewModel<HomeWeatherViewModel>()
        weather.searchLocations("Oslo")
        // The search answers asynchronously; the first result found is the place added.
        app.settle { weather.state.value.searchResults.isNotEmpty() }
        val place = weather.state.value.searchResults.first()
        weather.addLocation(place)
        // Adding selects the place and loads its forecast; settle waits until loading ends with
        // current conditions present.
        app.settle { !weather.state.value.loading && weather.state.value.current != null }
        assertEquals(place.id, weather.state.value.selectedLocationId)
        assertNull(weather.state.value.error)
        assertTrue(weather.state.value.hours.isNotEmpty())
        weather.refresh()
        app.settle { !weather.state.value.loading }
        assertNull(weather.state.value.error)
        assertNotNull(weather.state.value.current)
        // The unit toggle takes effect synchronously, so no settle is needed; a single toggle is
        // expected to give Fahrenheit.
        weather.toggleTemperatureUnit()
        assertEquals(WeatherTemperatureUnit.FAHRENHEIT, weather.state.value.temperatureUnit)
        weather.removeLocation(place.id)
        assertTrue(weather.state.value.savedLocations.none { it.id == place.id })
        assertTrue(backend.requests.any { it.startsWith("GET /api.open-meteo.com/v1/forecast") })
    }

    @Test
    fun j51TheSafetyTimerIsScheduledCancelledAndAlertsOnExpiry() {
        app = HomeJobsApp(backend, "TIMER")
        val context = app.application
        val store = SafetyTimerStore.get(context)
        val work = WorkManager.getInstance(context)
        // Starting sets a future deadline and enqueues exactly one entry under
        // SafetyTimerStore.WORK.
        store.start(15)
        assertTrue(store.deadline() > System.currentTimeMillis())
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(SafetyTimerStore.WORK).get().single().state)
        // Cancelling zeroes the deadline and cancels that same single entry rather than queueing
        // another.
        store.cancel()
        assertEquals(0L, store.deadline())
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork(SafetyTimerStore.WORK).get().single().state)

        // A timer that has run out: its worker posts the expiry alert.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Started with 0, the timer is already due, so the worker run next finds it expired.
        store.start(0)
        // doWork runs outside WorkManager, on the test thread, with the parameters from params().
        assertEquals(ListenableWorker.Result.success(), runBlocking { SafetyTimerWorker(context, params()).doWork() })
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.extras.getString("android.title") == "Safety timer expired" })
        // Clears the deadline and work left by start(0).
        store.cancel()
    }

    @Test
    fun j62WaypointsAreSavedFoundRenamedFavouredAndDeleted() {
        app = HomeJobsApp(backend, "WAYPOINT")
        val drawer = app.viewModel<WaypointDrawerViewModel>()
        drawer.create("Camp", "61.5", "8.25", "", "by the lake")
        assertEquals("Waypoint saved in Comms.", drawer.status.value)
        // Latitude 95 lies outside -90..90, so this is refused with a status message and adds no
        // row.
        drawer.create("Bad", "95", "8", "", "")
        assertEquals("Enter a name and valid latitude/longitude.", drawer.status.value)
        val camp = drawer.rows.value.single()
        assertEquals("Saved" to "by the lake", camp.category to camp.note)
        drawer.rename(camp.waypointId, "Base camp")
        drawer.toggleFavorite(drawer.rows.value.single())
        // "base" finds "Base camp", so the search ignores case; "river" matches neither the name
        // nor the note.
        drawer.search("base")
        assertEquals(listOf("Base camp" to true), drawer.rows.value.map { it.name to it.favorite })
        drawer.search("river")
        assertTrue(drawer.rows.value.isEmpty())
        // Clearing the filter first means the empty list after delete reflects the deletion, not a
        // filter.
        drawer.search("")
        drawer.delete(camp.waypointId)
        assertTrue(drawer.rows.value.isEmpty())
    }

    /**
     * Minimal WorkerParameters: random id, empty input, no tags, attempt 0, generation 0, private
     * single-thread executors; the factory creates nothing and the progress and foreground
     * updaters throw, so the worker must use neither for the timer test to pass.
     */
    private fun params() = WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
        Executors.newSingleThreadExecutor(), Dispatchers.Default, WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
        object : WorkerFactory() {
            override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
        },
        { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") },
    )

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
