/*
 * Guardians and adults may always create groups, and other members only when their permissions
 * allow it. Those permissions default to their age band unless a set is passed. Every PrivateGroup
 * channel counts as an existing encrypted group.
 */
package com.evterio.comm.domain.policy

import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.FamilyMemberProfile
import com.evterio.comm.domain.model.FamilyPermissionSet
import com.evterio.comm.domain.model.FamilyRole

object FamilyGroupPolicy {
    fun canCreate(profile: FamilyMemberProfile, permissions: FamilyPermissionSet = FamilyAgePermissionPolicy.defaultsFor(profile.ageBand)): Boolean =
        profile.role == FamilyRole.Guardian || profile.role == FamilyRole.Adult || permissions.canCreateGroups

    fun isExistingEncryptedGroup(channel: Channel): Boolean = channel.type == ChannelType.PrivateGroup
}
