/*
 * Keeps cached data only while the backend is not connected.
 */
package com.evterio.comm.domain.policy

object CachedStatePolicy {
    fun keepCachedData(backendConnected: Boolean): Boolean = !backendConnected
}
