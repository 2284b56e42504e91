package com.evterio.comm.jobs.home

import com.evterio.comm.jobs.StandInServerRule
import android.Manifest
import android.content.pm.PackageManager
import android.provider.CalendarContract
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.home.CalendarWidgetLayout
import com.evterio.comm.feature.home.HomeDashboardState
import com.evterio.comm.feature.home.HomeWidgetId
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.device.CalendarProviderStandIn

/**
 * The Home calendar widget over the phone's calendar (CalendarProviderStandIn): off until the
 * user allows calendar access, then the agenda of the next 14 days; an event is added (after a
 * duration the editor rejects) into the primary calendar and another is edited in place.
 */
@RunWith(AppStartRunner::class)
class CalendarWidgetJobTest {
    private lateinit var app: HomeJobsApp

    @After
    fun close() {
        if (::app.isInitialized) app.close()
    }

    @Test
    fun j52TheCalendarWidgetShowsAddsAndEditsEventsOnceAllowed() {
        val calendar = Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        calendar.addCalendar("Holidays", CalendarContract.Calendars.CAL_ACCESS_READ, primary = false)
        val work = calendar.addCalendar("Work", CalendarContract.Calendars.CAL_ACCESS_OWNER, primary = false)
        val personal = calendar.addCalendar("Personal", CalendarContract.Calendars.CAL_ACCESS_OWNER, primary = true)
        val tomorrow = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)
        val dentist = calendar.addEvent(work, "Dentist", "Main St 4", tomorrow, tomorrow + TimeUnit.MINUTES.toMillis(30))
        calendar.addEvent(personal, "Far trip", "", tomorrow + TimeUnit.DAYS.toMillis(20), tomorrow + TimeUnit.DAYS.toMillis(21))

        app = HomeJobsApp(backend, "CALENDAR")
        // The widget, at the top of Home, in its agenda layout (what the Home editor sets).
        HomeDashboardState(app.application).apply {
            enable(HomeWidgetId.CALENDAR)
            moveBy(HomeWidgetId.CALENDAR, -order.size)
            updateCalendarLayout(CalendarWidgetLayout.Agenda)
        }
        val user = HomeScreenUser(app)
        user.unlock()
        user.openHome()
        app.settle { "CALENDAR" in app.probe.labels() }
        assertTrue(app.probe.labels().any { it.startsWith("Calendar stays off until you allow it") })
        assertFalse("Dentist" in app.probe.labels())

        // The system asks; the user allows both.
        app.probe.tap("ALLOW CALENDAR")
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), request.requestedPermissions.toSet())
        shadowOf(app.application).grantPermissions(*request.requestedPermissions)
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Back on Home after the system's dialog (via another tab), the widget reads the calendar.
        app.probe.tap("Calls")
        app.probe.tap("Home")
        app.settle { "Dentist" in app.probe.labels() }
        assertTrue("Main St 4" in app.probe.labels())
        assertFalse("beyond 14 days", "Far trip" in app.probe.labels())

        // A new event: a zero duration is refused, then it is saved into the primary calendar.
        app.probe.tap("ADD")
        app.settle { "ADD EVENT" in app.probe.dialogLabels() }
        val start = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(tomorrow + TimeUnit.HOURS.toMillis(3)))
        user.type("Title", "Climbing")
        user.type("Start (yyyy-MM-dd HH:mm)", start)
        user.type("Duration minutes (1-1440)", "0")
        user.tapLast("SAVE")
        app.settle { "Duration must be 1-1440 minutes." in app.probe.dialogLabels() }
        user.type("Duration minutes (1-1440)", "45")
        user.type("Location", "Wall")
        user.tapLast("SAVE")
        app.settle { app.probe.dialogLabels().isEmpty() && "Climbing" in app.probe.labels() }
        val climbing = calendar.events().single { it.title == "Climbing" }
        assertEquals(personal, climbing.calendarId)
        assertEquals(TimeUnit.MINUTES.toMillis(45), climbing.end - climbing.start)
        assertEquals("Wall", climbing.location)

        // Editing the dentist's appointment keeps it in its own calendar.
        app.probe.tap("Dentist")
        app.settle { "EDIT EVENT" in app.probe.dialogLabels() }
        user.type("Title", "Dentist check-up")
        user.tapLast("SAVE")
        app.settle { "Dentist check-up" in app.probe.labels() }
        val edited = calendar.events().single { it.id == dentist }
        assertEquals("Dentist check-up" to work, edited.title to edited.calendarId)
        assertEquals(tomorrow / 60_000, edited.start / 60_000)
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
