/*
 * Returns null for the saved-waypoint limit and switches off vault sync, cross-app history and
 * folders.
 */
package com.evterio.comm.core.waypoints

object CurrentBuildWaypointEntitlements : WaypointEntitlementProvider {
    override fun savedWaypointLimit(): Int? = null
    override fun vaultSyncEnabled(): Boolean = false
    override fun crossAppHistoryEnabled(): Boolean = false
    override fun foldersEnabled(): Boolean = false
}
