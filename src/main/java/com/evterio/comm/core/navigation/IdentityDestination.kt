/*
 * Shows the identity screen without a Shell wrapper and passes only the navigation controller.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.home.IdentityScreen

internal class IdentityDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Uses the screen's one-argument form, while ShellIdentityDestination calls it with a
        // second argument of false.
        IdentityScreen(nav)
    }
}
