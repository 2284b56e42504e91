/*
 * Shows the calls screen as a navigation destination, drawn inside the shared Shell composable
 * instead of standing alone.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.call.CallsScreen

internal class CallsShell(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Shell gets the same controller as the calls screen it wraps, and both drive the one
        // host.
        Shell(nav) {
            CallsScreen(nav = nav)
        }
    }
}
