/*
 * Gates the start of a new-contact pairing on the actor's age-band defaults.
 */
package com.evterio.comm.domain.policy

import com.evterio.comm.domain.model.FamilyContactApproval
import com.evterio.comm.domain.model.FamilyContactApprovalState
import com.evterio.comm.domain.model.FamilyMemberProfile
import com.evterio.comm.domain.model.FamilyRole

object FamilyPairingPolicy {
    fun canBeginNewContactPairing(
        actor: FamilyMemberProfile,
        approval: FamilyContactApproval? = null,
        targetUserId: String,
    ): Boolean {
        val permissions = FamilyAgePermissionPolicy.defaultsFor(actor.ageBand)
        // Only a child whose band requires guardian approval is checked here. Such a child needs
        // an Approved approval matching this family, this child and this target, and everyone else
        // passes.
        if (actor.role == FamilyRole.Child && permissions.requiresGuardianApprovalForNewContacts) {
            // A null approval yields false through the == true comparison.
            return approval?.let {
                it.familyId == actor.familyId &&
                    it.childUserId == actor.userId &&
                    it.contactUserId == targetUserId &&
                    it.state == FamilyContactApprovalState.Approved
            } == true
        }
        return true
    }
}
