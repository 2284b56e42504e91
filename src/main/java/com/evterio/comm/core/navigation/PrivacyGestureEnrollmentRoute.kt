/*
 * Shows the privacy gesture enrollment screen as a navigation destination: calling the instance
 * like a function draws that screen and hands it the held controller.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.settings.PrivacyGestureEnrollmentScreen

internal class PrivacyGestureEnrollmentRoute(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The screen gets the controller and handles any navigation after enrollment itself.
        PrivacyGestureEnrollmentScreen(nav = nav)
    }
}
