/*
 * Maps each age band to a fixed permission set. FamilyContactPolicy and FamilyPairingPolicy read
 * its guardian-approval flag, and FamilyGroupPolicy reads its group-creation flag.
 */
package com.evterio.comm.domain.policy

import com.evterio.comm.domain.model.FamilyAgeBand
import com.evterio.comm.domain.model.FamilyPermissionSet

/** Default permissions for each age band. */
object FamilyAgePermissionPolicy {
    fun defaultsFor(ageBand: FamilyAgeBand): FamilyPermissionSet = when (ageBand) {
        FamilyAgeBand.Child -> FamilyPermissionSet(true, false, false)

        FamilyAgeBand.Teen -> FamilyPermissionSet(true, true, false)

        FamilyAgeBand.Adult -> FamilyPermissionSet(false, true, true)
    }
}
