/*
 * Shows the group creation screen and gives it only the navigation controller.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.channels.CreateGroupScreen

/**
 * Holds the controller from construction, and each invoke hands that same instance to the screen.
 */
internal class CreateGroupDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        CreateGroupScreen(nav)
    }
}
