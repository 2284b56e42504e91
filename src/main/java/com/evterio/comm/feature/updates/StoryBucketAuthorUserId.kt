package com.evterio.comm.feature.updates

// Key selector for story buckets
internal val storyBucketAuthorUserId = StoryBucketV77::authorUserId
