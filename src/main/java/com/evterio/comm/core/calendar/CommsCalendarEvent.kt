/*
 * A calendar event with its own id and calendar id, times in epoch milliseconds.
 */
package com.evterio.comm.core.calendar

data class CommsCalendarEvent(
    val id: Long,
    val calendarId: Long,
    val title: String,
    val description: String,
    val location: String,
    val startEpochMs: Long,
    val endEpochMs: Long,
    val allDay: Boolean,
)
