/*
 * Decides whether a family member may communicate with a target, whether one member may manage
 * another, and whether a child needs guardian approval for new contacts. canCommunicate first
 * requires a Trusted target. It then lets every non-child through, and limits a child to guardians
 * with an Active link or to contacts with an Approved approval, both in the child's own family.
 */
package com.evterio.comm.domain.policy

import com.evterio.comm.domain.model.FamilyContactApproval
import com.evterio.comm.domain.model.FamilyContactApprovalState
import com.evterio.comm.domain.model.FamilyMemberProfile
import com.evterio.comm.domain.model.FamilyRelationshipStatus
import com.evterio.comm.domain.model.FamilyRole
import com.evterio.comm.domain.model.GuardianLink
import com.evterio.comm.domain.model.TrustStatus

object FamilyContactPolicy {
    fun canCommunicate(
        actor: FamilyMemberProfile?,
        targetUserId: String,
        targetTrustStatus: TrustStatus,
        guardianLinks: Collection<GuardianLink> = emptyList(),
        approval: FamilyContactApproval? = null,
    ): Boolean {
        if (targetTrustStatus != TrustStatus.Trusted) return false
        // A null actor also passes here, because its role reads as null rather than Child.
        if (actor?.role != FamilyRole.Child) return true
        // Either path must match this child, this family and this target exactly. A null approval,
        // a non-Active link or a non-Approved state gives false through the == true comparison.
        return guardianLinks.any {
            it.familyId == actor.familyId &&
                it.childUserId == actor.userId &&
                it.guardianUserId == targetUserId &&
                it.status == FamilyRelationshipStatus.Active
        } || approval?.let {
            it.familyId == actor.familyId &&
                it.childUserId == actor.userId &&
                it.contactUserId == targetUserId &&
                it.state == FamilyContactApprovalState.Approved
        } == true
    }

    fun canManageChild(actor: FamilyMemberProfile, child: FamilyMemberProfile): Boolean =
        actor.role == FamilyRole.Guardian && child.role == FamilyRole.Child &&
            actor.familyId == child.familyId

    fun requiresGuardianApproval(profile: FamilyMemberProfile): Boolean =
        profile.role == FamilyRole.Child &&
            FamilyAgePermissionPolicy.defaultsFor(profile.ageBand).requiresGuardianApprovalForNewContacts
}
