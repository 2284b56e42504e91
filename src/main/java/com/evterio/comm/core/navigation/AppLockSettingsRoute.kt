/*
 * Shows the app-lock settings screen as a navigation destination: calling the instance like a
 * function draws that screen and gives it the held controller.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.settings.AppLockSettingsScreen

internal class AppLockSettingsRoute(
    private val nav: NavHostController
) {
    /**
     * Composable invoke operator, so the host draws this destination by calling the instance
     * directly.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        AppLockSettingsScreen(nav = nav)
    }
}
