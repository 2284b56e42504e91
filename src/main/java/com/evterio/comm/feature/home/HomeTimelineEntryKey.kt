package com.evterio.comm.feature.home

/**
 * A single shared key selector, so every recomposition gets the same function instance.
 */
object HomeTimelineEntryKey : (HomeTimelineEntry) -> String {
    override fun invoke(entry: HomeTimelineEntry) = entry.key
}
