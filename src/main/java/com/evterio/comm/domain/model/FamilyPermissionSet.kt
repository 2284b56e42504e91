/*
 * Holds three independent flags governing new contacts and group creation.
 */
package com.evterio.comm.domain.model

data class FamilyPermissionSet(
    val requiresGuardianApprovalForNewContacts: Boolean,
    val canCreateGroups: Boolean,
    val canAcceptUnapprovedContactRequests: Boolean
)
