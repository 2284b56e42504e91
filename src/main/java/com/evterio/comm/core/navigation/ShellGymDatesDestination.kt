/*
 * Shows the gym dates screen as the content lambda of Shell, with the same controller given to
 * both.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.gymdates.GymDatesScreen

internal class ShellGymDatesDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The screen is composed only when and where Shell invokes this trailing lambda.
        Shell(nav) { GymDatesScreen(nav) }
    }
}
