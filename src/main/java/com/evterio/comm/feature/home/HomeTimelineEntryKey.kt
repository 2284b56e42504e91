/*
 * Maps a timeline entry to its key string as a function object.
 */
package com.evterio.comm.feature.home

internal object HomeTimelineEntryKey : (HomeTimelineEntry) -> String {
    override fun invoke(entry: HomeTimelineEntry) = entry.key
}
