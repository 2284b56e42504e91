/*
 * Byte-size limits for update media: 12 MB for photos and 120 MB for videos.
 */
package com.evterio.comm.feature.updates

const val UPDATE_PHOTO_MAX_BYTES = 12_000_000L
const val UPDATE_VIDEO_MAX_BYTES = 120_000_000L
