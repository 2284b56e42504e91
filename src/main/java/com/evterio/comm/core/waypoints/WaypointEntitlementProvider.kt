package com.evterio.comm.core.waypoints

/**
 * Source of entitlement decisions for waypoint features.
 */
interface WaypointEntitlementProvider {
    /**
     * Nullable, so callers must handle a null limit apart from any numeric one.
     */
    fun savedWaypointLimit(): Int?
    fun vaultSyncEnabled(): Boolean
    fun foldersEnabled(): Boolean
    fun crossAppHistoryEnabled(): Boolean
}
