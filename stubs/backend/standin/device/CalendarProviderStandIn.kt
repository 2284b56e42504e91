// Device stand-in for the Home calendar widget: the phone's calendar provider, which
// Robolectric has not. Registered as the provider of CalendarContract.AUTHORITY by
// CalendarWidgetJobTest and by the start command (AppStart).
package standin.device

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract

/**
 * The phone's calendar provider (CalendarContract), which Robolectric does not have: calendars and
 * events in an in-memory SQLite database, the Instances table as a view of the events (no
 * recurrence), and the provider's permission checks (READ_CALENDAR to query, WRITE_CALENDAR to
 * change). Registered for the authority with Robolectric.setupContentProvider.
 */
class CalendarProviderStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, calendar_access_level INTEGER, visible INTEGER, isPrimary INTEGER)")
        db.execSQL(
            "CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, " +
                "dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, eventTimezone TEXT)",
        )
        db.execSQL(
            "CREATE VIEW Instances AS SELECT _id AS event_id, calendar_id, title, description, eventLocation, " +
                "dtstart AS \"begin\", dtend AS \"end\", allDay FROM Events",
        )
        return true
    }

    private fun require(permission: String) {
        if (context!!.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Permission Denial: requires $permission")
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        require(Manifest.permission.READ_CALENDAR)
        val columns = projection?.map { "\"$it\"" }?.toTypedArray()
        val segments = uri.pathSegments
        // Only the first path segment picks the table here, so an events/<id> or calendars/<id>
        // URI returns every matching row, while Android's provider returns only the row with that
        // id.
        return when (segments.first()) {
            // instances/when/<begin>/<end>: the occurrences overlapping the window.
            "instances" -> db.query(
                "Instances", columns,
                listOfNotNull("\"begin\" <= ? AND \"end\" >= ?", selection?.let { "($it)" }).joinToString(" AND "),
                arrayOf(segments[3], segments[2]) + selectionArgs.orEmpty(), null, null, sortOrder?.replace("begin", "\"begin\""),
            )
            "calendars" -> db.query("Calendars", columns, selection, selectionArgs?.let { arrayOf(*it) }, null, null, sortOrder)
            "events" -> db.query("Events", columns, selection, selectionArgs?.let { arrayOf(*it) }, null, null, sortOrder)
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        require(Manifest.permission.WRITE_CALENDAR)
        val table = when (uri.pathSegments.first()) {
            "calendars" -> "Calendars"
            "events" -> "Events"
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        // No required columns are checked here, while Android's provider refuses an event that
        // lacks dtstart, a time zone, or an end or duration.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        require(Manifest.permission.WRITE_CALENDAR)
        // Android's provider also updates and deletes by selection on the events and calendars
        // tables; here only events/<id> works and the selection is ignored.
        check(uri.pathSegments.first() == "events" && uri.pathSegments.size == 2) { "Only single events are updated here: $uri" }
        return db.update("Events", values, "_id = ?", arrayOf(uri.lastPathSegment))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        require(Manifest.permission.WRITE_CALENDAR)
        check(uri.pathSegments.first() == "events" && uri.pathSegments.size == 2) { "Only single events are deleted here: $uri" }
        return db.delete("Events", "_id = ?", arrayOf(uri.lastPathSegment))
    }

    override fun getType(uri: Uri): String? = null

    /** What a synced account leaves on the phone, written past the permission checks. */
    fun addCalendar(name: String, accessLevel: Int, primary: Boolean): Long =
        db.insertOrThrow("Calendars", null, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, accessLevel)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.IS_PRIMARY, if (primary) 1 else 0)
        })

    fun addEvent(calendarId: Long, title: String, location: String, startEpochMs: Long, endEpochMs: Long): Long =
        db.insertOrThrow("Events", null, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.EVENT_LOCATION, location)
            put(CalendarContract.Events.DTSTART, startEpochMs)
            put(CalendarContract.Events.DTEND, endEpochMs)
        })

    /** Every stored event as (calendar id, title, start, end). */
    fun events(): List<StoredEvent> = db.rawQuery("SELECT _id, calendar_id, title, dtstart, dtend, eventLocation FROM Events ORDER BY _id", null).use { c ->
        generateSequence { if (c.moveToNext()) StoredEvent(c.getLong(0), c.getLong(1), c.getString(2), c.getLong(3), c.getLong(4), c.getString(5).orEmpty()) else null }.toList()
    }

    data class StoredEvent(val id: Long, val calendarId: Long, val title: String, val start: Long, val end: Long, val location: String)
}
