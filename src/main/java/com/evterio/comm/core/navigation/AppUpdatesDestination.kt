/*
 * Renders the app updates screen for a back-stack entry and passes it the controller this
 * destination was built with.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.settings.AppUpdatesScreen

internal class AppUpdatesDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        AppUpdatesScreen(nav)
    }
}
