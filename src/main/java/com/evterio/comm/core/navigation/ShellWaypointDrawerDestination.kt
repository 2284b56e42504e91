/*
 * Shows the waypoint drawer screen as Shell's content, and both share this destination's
 * navigation controller.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.waypoints.WaypointDrawerScreen

internal class ShellWaypointDrawerDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The screen is built inside the lambda, so Shell decides when and where it is composed.
        Shell(nav) { WaypointDrawerScreen(nav) }
    }
}
