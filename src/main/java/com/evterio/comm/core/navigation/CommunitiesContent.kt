/*
 * Draws the communities screen with the held controller. Its invoke takes no animation scope or
 * back-stack entry, so any composable can call it.
 */
package com.evterio.comm.core.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.evterio.comm.feature.communities.CommunitiesScreen

internal class CommunitiesContent(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke() {
        CommunitiesScreen(nav = nav)
    }
}
