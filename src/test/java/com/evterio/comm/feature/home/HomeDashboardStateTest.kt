/*
 * Exercises HomeDashboardState by building a new instance over the same context after each change,
 * as a restart would, so an assertion on that instance holds only if the change reached shared
 * preferences. One test plants stored values in that file before any instance exists, to check how
 * an older or damaged layout is read.
 */
package com.evterio.comm.feature.home

import android.app.Application
import android.content.Context
import com.evterio.comm.feature.home.HomeWidgetId.CALENDAR
import com.evterio.comm.feature.home.HomeWidgetId.FAVORITES
import com.evterio.comm.feature.home.HomeWidgetId.QUICK_AI
import com.evterio.comm.feature.home.HomeWidgetId.STATUS
import com.evterio.comm.feature.home.HomeWidgetId.TIMELINE
import com.evterio.comm.feature.home.HomeWidgetId.UNREAD_INBOX
import com.evterio.comm.feature.home.HomeWidgetId.WAYPOINTS
import com.evterio.comm.feature.home.HomeWidgetId.WEATHER
import com.evterio.comm.feature.home.HomeWidgetId.WEATHER_RADAR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The Home layout: which widgets show, in what order, and that every edit survives a restart
 * (a new HomeDashboardState over the same preferences).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeDashboardStateTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * The file the state reads, so values planted here are what the next instance loads.
     */
    private val prefs = context.getSharedPreferences("anonincog_home_dashboard_v1", Context.MODE_PRIVATE)

    private fun restart() = HomeDashboardState(context)

    @Test
    fun aFreshHomeShowsTheDefaultsPlusTheRecommendedSetOnce() {
        val first = restart()
        assertTrue(first.enabled.containsAll(listOf(UNREAD_INBOX, FAVORITES, WEATHER, STATUS, CALENDAR)))
        assertFalse(TIMELINE in first.enabled)
        // The radar and Quick AI never take a place in the order.
        assertFalse(WEATHER_RADAR in first.order || QUICK_AI in first.order)
        // Every widget id except the radar and Quick AI has a place, so the order grows with the
        // enum.
        assertEquals(HomeWidgetId.entries.size - 2, first.order.size)

        // Hiding a recommended widget sticks: the recommended set is added only the first time.
        first.disable(CALENDAR)
        // Still hidden after a restart, so the first-run addition is recorded and not repeated.
        assertFalse(CALENDAR in restart().enabled)
    }

    @Test
    fun togglingAndHidingChangeOnlyTheEnabledSetAndQuickAiStaysOff() {
        val state = restart()
        state.toggle(TIMELINE)
        assertTrue(TIMELINE in state.enabled)
        state.toggle(TIMELINE)
        assertFalse(TIMELINE in state.enabled)
        // Neither toggle nor enable can switch Quick AI on.
        state.toggle(QUICK_AI)
        state.enable(QUICK_AI)
        assertFalse(QUICK_AI in state.enabled)
        state.enable(WAYPOINTS)
        state.disable(STATUS)
        val again = restart()
        assertTrue(WAYPOINTS in again.enabled)
        assertFalse(STATUS in again.enabled)
    }

    @Test
    fun movesStayWithinTheListAndArePersisted() {
        val state = restart()
        val top = state.order.first()
        val bottom = state.order.last()
        val before = state.order
        // The first entry cannot go up, nor can the last go down.
        state.moveUp(top)
        state.moveDown(bottom)
        assertEquals("moves past either end change nothing", before, state.order)

        // One step down swaps the top entry with the second.
        state.moveDown(top)
        assertEquals(top, state.order[1])
        // moveBy clamps the target index, so -100 from any position ends at index 0 and +100 at
        // the last index.
        state.moveBy(bottom, -100)
        assertEquals("a large shift is clamped to the first place", bottom, state.order.first())
        state.moveBy(bottom, 100)
        assertEquals(bottom, state.order.last())
        assertEquals(state.order, restart().order)
    }

    @Test
    fun aStoredOrderKeepsItsPlacesDropsUnknownNamesAndAppendsNewWidgets() {
        // commit writes synchronously, so the instance built next reads these values. With the
        // one-time flag already true, no recommended widgets are added, so enabled stays as
        // planted apart from filtering.
        prefs.edit()
            .putString("widget_order", "CALENDAR,NO_SUCH_WIDGET,WEATHER")
            .putStringSet("widget_enabled", setOf("CALENDAR", "QUICK_AI", "NO_SUCH_WIDGET"))
            .putBoolean("vc132_widgets_added", true)
            .commit()
        val state = restart()
        // Known stored names keep their places at the front, NO_SUCH_WIDGET is dropped, and the
        // other orderable ids are appended after them.
        assertEquals(listOf(CALENDAR, WEATHER), state.order.take(2))
        assertEquals(HomeWidgetId.entries.size - 2, state.order.size)
        assertEquals(setOf(CALENDAR), state.enabled)
    }

    @Test
    fun resetRestoresTheShippedLayoutButKeepsFavouriteNames() {
        val state = restart()
        state.updateShowFavoriteNames(true)
        state.updateWeatherLayout(WeatherWidgetLayout.Detailed)
        state.updateCalendarLayout(CalendarWidgetLayout.Agenda)
        state.moveBy(WAYPOINTS, -100)
        state.enable(TIMELINE)
        state.reset()

        val again = restart()
        // The shipped enabled set lacks recommended extras such as CALENDAR, and both layouts
        // return to their defaults.
        assertEquals(UNREAD_INBOX, again.order.first())
        assertEquals(setOf(UNREAD_INBOX, HomeWidgetId.FRIENDS_STORIES, HomeWidgetId.QUICK_MESSAGE, FAVORITES, WEATHER, STATUS), again.enabled)
        assertEquals(WeatherWidgetLayout.Minimal, again.weatherLayout)
        assertEquals(CalendarWidgetLayout.NextEvent, again.calendarLayout)
        assertTrue(again.showFavoriteNames)
    }
}
