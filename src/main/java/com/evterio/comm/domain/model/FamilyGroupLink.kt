/*
 * Ties a family to a channel, recording its creator and creation time.
 */
package com.evterio.comm.domain.model

data class FamilyGroupLink(
    val familyId: String,
    val channelId: String,
    val createdByUserId: String,
    val createdAt: Long = 0L
)
