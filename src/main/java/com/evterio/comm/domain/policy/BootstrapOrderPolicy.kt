/*
 * Picks the next startup stage from four completion flags, tested in a fixed order so the earliest
 * unfinished step wins.
 */
package com.evterio.comm.domain.policy

object BootstrapOrderPolicy {
    fun next(
        authenticated: Boolean,
        profile: Boolean,
        device: Boolean,
        realtime: Boolean,
    ): BootstrapStage = when {
        // E.g. authenticated but without a profile gives PROFILE, whatever the later flags say.
        !authenticated -> BootstrapStage.AUTHENTICATION
        !profile -> BootstrapStage.PROFILE
        !device -> BootstrapStage.DEVICE
        !realtime -> BootstrapStage.REALTIME
        else -> BootstrapStage.INITIAL_SYNC
    }
}
