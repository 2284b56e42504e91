/*
 * Renders the app lock settings screen from the view model's settings state and sends every user
 * choice back to that view model. Picking a lock method or pressing the configure button hands the
 * view model a callback which, when called with a method, navigates to the forceNewLock route with
 * that method's enum name as the preferred argument. Toggling keypad scrambling only calls the
 * view model, and the screen redraws when the collected settings change.
 */
package com.evterio.comm.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.domain.model.LockMethod

@Composable
fun AppLockSettingsScreen(
    nav: NavController,
    model: AppLockSettingsViewModel = hiltViewModel(),
) {
    // collectAsState with no initial value compiles only for a StateFlow, so each new value it
    // emits recomposes this screen.
    val settings by model.settings.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text("APP LOCK", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Choose how AnonIncog Comms unlocks. Biometric methods always keep a PIN or pattern fallback.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Card {
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                Text("LOCK METHOD", color = MaterialTheme.colorScheme.primary)
                // Builds one row per LockMethod constant in declaration order; the row click and
                // the radio click make the same call, so either target selects the method.
                LockMethod.entries.forEach { method ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { model.chooseMethod(method) { nav.navigate("forceNewLock?preferred=${it.name}") } },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selection follows the stored settings rather than the tap, so the radio
                        // moves only after the view model publishes a new lockMethod.
                        RadioButton(
                            selected = settings.lockMethod == method,
                            onClick = { model.chooseMethod(method) { nav.navigate("forceNewLock?preferred=${it.name}") } },
                        )
                        Text(method.label)
                    }
                }
            }
        }

        Card {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) gives the texts the leftover width, so the description wraps and the
                // switch stays at the right edge.
                Column(Modifier.weight(1f)) {
                    Text("Scramble keypad")
                    Text(
                        "Randomize PIN positions whenever the lock opens and after a wrong attempt.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The switch shows the stored scrambleKeypad value and flips only once the view
                // model updates it.
                Switch(
                    checked = settings.scrambleKeypad,
                    onCheckedChange = { model.setScramble(it) },
                )
            }
        }

        // The navigation callback builds the route from the method it receives, using that
        // method's enum name.
        Button(
            onClick = { model.createNewLock { nav.navigate("forceNewLock?preferred=${it.name}") } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("CONFIGURE SELECTED METHOD") }
    }
}
