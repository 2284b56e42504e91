package com.evterio.comm.core.calendar

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The device calendar, read and written through CalendarContract. Nothing is touched without the
 * matching runtime permission: callers check canRead/canWrite first, and a call made without the
 * permission fails with the provider's SecurityException.
 */
class CommsCalendarRepository(private val context: Context) {
    fun canRead(): Boolean = granted(Manifest.permission.READ_CALENDAR)

    fun canWrite(): Boolean = granted(Manifest.permission.WRITE_CALENDAR)

    /**
     * Occurrences overlapping [startEpochMs, endEpochMs], earliest first, at most [limit]. Read from
     * the Instances table so each repeat of a recurring event counts; the id is the event's, so
     * updateEvent edits the whole series.
     */
    suspend fun agenda(startEpochMs: Long, endEpochMs: Long, limit: Int): List<CommsCalendarEvent> =
        withContext(Dispatchers.IO) {
            val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
                ContentUris.appendId(it, startEpochMs)
                ContentUris.appendId(it, endEpochMs)
            }.build()
            val projection = arrayOf(
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
            )
            val events = mutableListOf<CommsCalendarEvent>()
            context.contentResolver.query(uri, projection, null, null, "${CalendarContract.Instances.BEGIN} ASC")?.use { cursor ->
                while (events.size < limit && cursor.moveToNext()) {
                    events += CommsCalendarEvent(
                        id = cursor.getLong(0),
                        calendarId = cursor.getLong(1),
                        title = cursor.getString(2).orEmpty(),
                        description = cursor.getString(3).orEmpty(),
                        location = cursor.getString(4).orEmpty(),
                        startEpochMs = cursor.getLong(5),
                        endEpochMs = cursor.getLong(6),
                        allDay = cursor.getInt(7) == 1,
                    )
                }
            }
            events
        }

    /**
     * Inserts the draft into its calendar, or into the first writable visible calendar (the
     * primary one when there is one) when it names none. Returns the new event id.
     */
    suspend fun createEvent(draft: CalendarEventDraft): Long = withContext(Dispatchers.IO) {
        val calendarId = draft.calendarId ?: defaultCalendarId()
        val values = values(draft).apply { put(CalendarContract.Events.CALENDAR_ID, calendarId) }
        val inserted = requireNotNull(context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)) {
            "Calendar event was not inserted"
        }
        ContentUris.parseId(inserted)
    }

    /**
     * Rewrites the event's text and times; the event stays in its calendar unless the draft names
     * another one.
     */
    suspend fun updateEvent(eventId: Long, draft: CalendarEventDraft): Unit = withContext(Dispatchers.IO) {
        val values = values(draft).apply {
            draft.calendarId?.let { put(CalendarContract.Events.CALENDAR_ID, it) }
        }
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        check(context.contentResolver.update(uri, values, null, null) == 1) { "Calendar event was not updated" }
    }

    private fun values(draft: CalendarEventDraft) = ContentValues().apply {
        put(CalendarContract.Events.TITLE, draft.title)
        put(CalendarContract.Events.DESCRIPTION, draft.description)
        put(CalendarContract.Events.EVENT_LOCATION, draft.location)
        put(CalendarContract.Events.DTSTART, draft.startEpochMs)
        put(CalendarContract.Events.DTEND, draft.endEpochMs)
        put(CalendarContract.Events.ALL_DAY, if (draft.allDay) 1 else 0)
        // The provider requires all-day events to be stored in UTC.
        put(CalendarContract.Events.EVENT_TIMEZONE, if (draft.allDay) "UTC" else TimeZone.getDefault().id)
    }

    private fun defaultCalendarId(): Long {
        val projection = arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY)
        val selection = "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ? AND ${CalendarContract.Calendars.VISIBLE} = 1"
        val args = arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString())
        var first: Long? = null
        context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, selection, args, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                if (cursor.getInt(1) == 1) return cursor.getLong(0)
                if (first == null) first = cursor.getLong(0)
            }
        }
        return requireNotNull(first) { "No writable calendar on this device" }
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
