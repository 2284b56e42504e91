/*
 * Draws a fixed about page: a back row, a section with the app name, a version line and a short
 * description, then two fields that open the updates and feedback routes. It reads no state, so it
 * changes only when its caller recomposes it.
 */
package com.evterio.comm.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.evterio.comm.core.design.TacticalField

/**
 * The app's name and installed version, with the ways on to updates and feedback. It has no view
 * model; the version is the one the rest of the app reports.
 */
@Composable
fun AboutScreen(nav: NavController) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back pops the stack instead of naming a route, so it returns to whichever screen
            // opened this one.
            TextButton({ nav.popBackStack() }) { Text("←") }
            Text("ABOUT", style = MaterialTheme.typography.headlineMedium)
        }
        NotificationSection("ANONINCOG COMMS") {
            // The version is literal text here, so it changes only when this line does.
            Text("Version 0.9.53 (195)")
            Text(
                "End-to-end encrypted messaging, calls and safety alerts. Messages are encrypted on this device for each trusted device before they leave it.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Each field navigates by route name.
        TacticalField(Icons.Filled.Refresh, "APP UPDATES", "") { nav.navigate("appUpdates") }
        TacticalField(Icons.Filled.Edit, "SEND FEEDBACK", "") { nav.navigate("feedback") }
    }
}
