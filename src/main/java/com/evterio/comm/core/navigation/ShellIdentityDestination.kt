/*
 * Shows the identity screen inside Shell and passes false as the screen's second argument.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.home.IdentityScreen

internal class ShellIdentityDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Differs from IdentityDestination only in the Shell wrapper and the explicit false
        // argument.
        Shell(nav) { IdentityScreen(nav, false) }
    }
}
