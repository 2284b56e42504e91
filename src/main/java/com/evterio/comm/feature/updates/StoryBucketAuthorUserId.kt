package com.evterio.comm.feature.updates

// Key selector for story buckets
internal val storyBucketAuthorUserId = StoryBucket::authorUserId
