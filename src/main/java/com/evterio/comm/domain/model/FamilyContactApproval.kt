package com.evterio.comm.domain.model

/** Approval record for a child profile messaging a given contact. */
data class FamilyContactApproval(
    val familyId: String,
    val childUserId: String,
    val contactUserId: String,
    val approvedByUserId: String,
    val state: FamilyContactApprovalState = FamilyContactApprovalState.Pending,
    val updatedAt: Long = 0L,
)
