package com.evterio.comm.feature.updates

/** One author's stories. */
internal data class StoryBucketV77(
    val authorUserId: String,
    val stories: List<ContactUpdate>,
)
