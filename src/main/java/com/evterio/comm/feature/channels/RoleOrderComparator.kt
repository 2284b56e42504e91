/*
 * Compares members only by role rank, so two admins compare equal.
 */
package com.evterio.comm.feature.channels

import com.evterio.comm.data.remote.GroupMemberSnapshot

import kotlin.comparisons.compareValues

// Orders members by role: owner first, then admins, then everyone else
private class RoleOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Lowercasing makes Owner and OWNER both rank 0. admin ranks 1, and every other role ranks
        // 2.
        val aKey = (a as GroupMemberSnapshot).role.lowercase()
            .let { if (it == "owner") 0 else if (it == "admin") 1 else 2 }
        val bKey = (b as GroupMemberSnapshot).role.lowercase()
            .let { if (it == "owner") 0 else if (it == "admin") 1 else 2 }
        return compareValues(aKey, bKey)
    }
}
