/*
 * Picks a startup action from two flags: a cached session is restored even offline, and without
 * one, online and offline starts lead to different actions.
 */
package com.evterio.comm.data.remote

object SessionRestorationPolicy {
    fun decide(hasCachedSession: Boolean, online: Boolean): SessionStartupAction = when {
        hasCachedSession && online -> SessionStartupAction.RestoreAndRefresh
        hasCachedSession -> SessionStartupAction.RestoreOffline
        online -> SessionStartupAction.RequireInRangeAccount
        else -> SessionStartupAction.FailWithoutNetwork
    }
}
