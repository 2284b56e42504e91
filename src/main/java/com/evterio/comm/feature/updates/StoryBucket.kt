package com.evterio.comm.feature.updates

/** One author's stories. */
internal data class StoryBucket(
    val authorUserId: String,
    val stories: List<ContactUpdate>,
) {
    /**
     * The newest createdAt of the bucket, compared as text like the feed's sorting, so it follows
     * time while all timestamps share one ISO-8601 layout. A bucket holds at least one story.
     */
    val mostRecentCapturedAt: String get() = stories.maxOf { it.createdAt }
}
