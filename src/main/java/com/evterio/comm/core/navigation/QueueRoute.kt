/*
 * Shows the queue screen as a navigation destination: calling the instance like a function draws
 * that screen with the held controller.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.home.QueueScreen

internal class QueueRoute(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // No arguments are read from the entry, and the screen receives only the controller.
        QueueScreen(nav = nav)
    }
}
