/*
 * Result of creating a group: the channel id and whether its sync is still pending.
 */
package com.evterio.comm.domain.repository

data class GroupCreation(
    val channelId: String,
    val pendingSync: Boolean,
)
