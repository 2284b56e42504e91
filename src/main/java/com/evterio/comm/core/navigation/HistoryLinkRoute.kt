/*
 * Shows the history link screen as a navigation destination: calling the instance like a function
 * draws that screen with the held controller.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.settings.HistoryLinkScreen

internal class HistoryLinkRoute(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Any further navigation from this screen goes through the controller passed here.
        HistoryLinkScreen(nav = nav)
    }
}
