/*
 * File-private holder for one calendar event's id, title, times and location.
 */
package com.evterio.comm.feature.home

private data class NextCalendarEvent(val id: Long, val title: String, val start: Long, val end: Long, val location: String)
