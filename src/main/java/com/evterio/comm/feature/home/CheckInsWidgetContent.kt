/*
 * Renders the check-ins shortcut card as a composable, whose click navigates to the "checkins"
 * route through the held NavController.
 */
package com.evterio.comm.feature.home

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class CheckInsWidgetContent(
    private val nav: NavController,
) {

    @Composable
    operator fun invoke() {
        HomeShortcutCard(
            title = "CHECK-INS",
            body = "Safety check-ins and check-in history",
            actionLabel = "OPEN",
            onClick = { nav.navigate("checkins") },
        )
    }
}
