/*
 * Input for a new calendar event: times in epoch milliseconds, with an optional target calendar
 * id.
 */
package com.evterio.comm.core.calendar

data class CalendarEventDraft(
    val title: String,
    val description: String = "",
    val location: String = "",
    val startEpochMs: Long,
    val endEpochMs: Long,
    val allDay: Boolean = false,
    val calendarId: Long? = null,
)
