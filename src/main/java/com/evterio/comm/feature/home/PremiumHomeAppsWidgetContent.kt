/*
 * Shows the premium app widgets driven by their view model. Opening an event navigates to the
 * cross-app alert route with the event id URI-encoded, so the id stays one path segment.
 */
package com.evterio.comm.feature.home

import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class PremiumHomeAppsWidgetContent(
    private val nav: NavController,
    private val premiumAppsVm: PremiumHomeAppWidgetsViewModel,
) {

    @Composable
    operator fun invoke() {
        PremiumHomeAppWidgets(
            model = premiumAppsVm,
            onOpenEvent = { eventId -> nav.navigate("crossAppAlert/${Uri.encode(eventId)}") },
        )
    }
}
