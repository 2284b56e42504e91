/*
 * Shows the forced lock-setup screen, passing it a preferred method from the route arguments. When
 * setup completes, it replaces the whole navigation history with the configured default root.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.auth.ForceNewLockScreen

internal class ForceNewLockRoute(
    private val nav: NavHostController,
    private val defaultRoot: String
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Null when the entry has no arguments or no "preferred" key, and passed to the screen
        // unchanged.
        val preferred = entry.arguments?.getString("preferred")
        ForceNewLockScreen(
            preferredMethod = preferred,
            onComplete = {
                // Clear the whole back stack and land on the default root
                nav.navigate(defaultRoot) {
                    popUpTo(0)
                    // Stops a second copy of the root from being stacked when it is already on
                    // top.
                    launchSingleTop = true
                }
            }
        )
    }
}
