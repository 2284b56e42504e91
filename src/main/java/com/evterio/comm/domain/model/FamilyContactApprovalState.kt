package com.evterio.comm.domain.model

/** Per-contact state for family-managed messaging permission. */
enum class FamilyContactApprovalState {
    /**
     * A FamilyContactApproval starts in Pending when no state is given.
     */
    Pending,
    Approved,
    Denied,
    Revoked,
}
