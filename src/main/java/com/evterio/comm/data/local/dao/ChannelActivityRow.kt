/*
 * Holds one channel's id paired with its latest activity timestamp.
 */
package com.evterio.comm.data.local.dao

data class ChannelActivityRow(
    val channelId: String,
    val latestTimestamp: Long,
)
