/*
 * Describes one user's membership in a family, with role, age band and an optional phone number.
 */
package com.evterio.comm.domain.model

data class FamilyMemberProfile(
    val userId: String,
    val familyId: String,
    val displayName: String,
    val role: FamilyRole,
    val ageBand: FamilyAgeBand,
    val phoneNumber: String? = null
) {
    /**
     * Derived from role alone; ageBand plays no part.
     */
    val isChild: Boolean
        get() = role == FamilyRole.Child

    val isGuardian: Boolean
        get() = role == FamilyRole.Guardian
}
