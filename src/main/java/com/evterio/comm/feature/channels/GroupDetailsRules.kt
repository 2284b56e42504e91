package com.evterio.comm.feature.channels

import com.evterio.comm.data.remote.GroupInfoSnapshot
import com.evterio.comm.data.remote.GroupMemberSnapshot

/** Roles are compared in lower case, as RoleOrderComparator does. */
private fun String.isRole(role: String) = lowercase() == role

/** Owners and admins run the group: details, invites, join requests and member roles. */
internal fun GroupInfoSnapshot.canAdmin(): Boolean =
    currentUserRole.isRole("owner") || currentUserRole.isRole("admin")

/**
 * Admins may always add members; anyone else only while the group is set to "everyone" (the exact
 * value GroupSettingsItems shows as "Everyone").
 */
internal fun GroupInfoSnapshot.canAddMembers(): Boolean = canAdmin() || whoCanAddMembers == "everyone"

/**
 * Whether the current user may change [member]'s role or remove them: never themselves or the
 * owner, and another admin only when the current user owns the group.
 */
internal fun GroupInfoSnapshot.canManage(member: GroupMemberSnapshot): Boolean = when {
    member.isYou || member.role.isRole("owner") || !canAdmin() -> false
    member.role.isRole("admin") -> currentUserRole.isRole("owner")
    else -> true
}

/** Only the owner hands the group on, and only to someone else. */
internal fun GroupInfoSnapshot.canTransferTo(member: GroupMemberSnapshot): Boolean =
    currentUserRole.isRole("owner") && !member.isYou
