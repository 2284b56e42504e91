/*
 * Links a guardian user to a child user within one family, starting as Pending.
 */
package com.evterio.comm.domain.model

data class GuardianLink(
    val familyId: String,
    val guardianUserId: String,
    val childUserId: String,
    val status: FamilyRelationshipStatus = FamilyRelationshipStatus.Pending,
    val createdAt: Long = 0L
)
