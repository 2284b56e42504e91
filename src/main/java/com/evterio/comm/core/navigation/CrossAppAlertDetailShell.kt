/*
 * Shows the cross-app alert detail screen as a navigation destination, placed inside Shell in the
 * same way as the calls destination.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.alerts.CrossAppAlertDetailScreen

internal class CrossAppAlertDetailShell(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Shell and the detail screen share one controller, so both move through the same
        // navigation host.
        Shell(nav) {
            CrossAppAlertDetailScreen(nav = nav)
        }
    }
}
