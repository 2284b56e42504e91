/*
 * Renders the emergency screen from the view model's shared state and routes taps back into the
 * model. Choosing Amber or Red stores that reason list in category, which shows a reason picker.
 * Picking a reason passes through the local sendShared gate, which either calls the model at once
 * or parks the choice in pendingSend until the location permission result arrives.
 * Pull-to-refresh, the reception toggle, the safe, cancel and help buttons call the model
 * directly. The same state supplies the error line and the nearby event rows.
 */
package com.evterio.comm.feature.emergency

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.evterio.comm.core.design.Neon
import com.evterio.comm.feature.settings.NotificationToggle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmergencyScreen(model: EmergencyViewModel = hiltViewModel()) {
    // Every section below reads this one collected value, so working, activeEventId, errorMessage,
    // events and receiveEnabled always recompose together.
    val shared by model.shared.collectAsState()
    val context = LocalContext.current
    // Reasons of the chosen severity (null = none chosen yet).
    var category by remember { mutableStateOf<List<String>?>(null) }
    // A send awaiting location permission; it resumes once the permission is granted.
    var pendingSend by remember { mutableStateOf<Pair<String, String>?>(null) }
    // The launcher is registered once per composition and keeps its callback, so the callback
    // reads pendingSend through state instead of capturing a reason.
    val locationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val granted = results.values.any { it }
        // The parked choice is cleared whether or not permission was granted, so a denial drops it
        // and the user must pick the reason again.
        pendingSend?.let { (s, r) ->
            pendingSend = null
            if (granted) model.sendShared(s, r)
        }
    }
    // Sends severity and reason, asking for location permission first when none is granted.
    fun sendShared(severity: String, reason: String) {
        val hasLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasLocation) {
            pendingSend = severity to reason
            // Both permissions are requested in one dialog, so the user may grant approximate
            // location only.
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        } else {
            model.sendShared(severity, reason)
        }
    }
    // A pull calls refreshShared; the spinner follows shared.working, so it stops only when the
    // model clears that flag.
    PullToRefreshBox(
        isRefreshing = shared.working,
        onRefresh = { model.refreshShared() },
        modifier = Modifier.fillMaxSize(),
    ) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text("emergency", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 20.sp) }
        // Nearby events are listed only while reception is on; it starts off.
        item { NotificationToggle("Receive nearby SOS", shared.receiveEnabled, enabled = !shared.working) { model.setReceive(it) } }
        item {
            Button(
                onClick = { model.submit("Safe") },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Neon),
            ) { Text("All Safe", fontFamily = FontFamily.Monospace) }
        }
        item {
            Text("choose severity")
            Spacer(Modifier.height(6.dp))
            // Storing the list makes category non-null, which adds the reason picker item further
            // down.
            OutlinedButton(onClick = { category = amber }, modifier = Modifier.fillMaxWidth()) { Text("Amber") }
        }
        item {
            OutlinedButton(onClick = { category = red }, modifier = Modifier.fillMaxWidth()) { Text("Red") }
        }
        // Amber/Red category → choose the reason.
        category?.let { picking ->
            item {
                // The label comes from a reference comparison with the amber list, so category
                // must hold the amber or red object itself, not an equal copy.
                Text("why this ${if (picking === amber) "Amber" else "Red"}?")
                Spacer(Modifier.height(6.dp))
                // Each reason sends with its severity and then clears category, hiding the picker
                // even while the send still waits on the permission dialog.
                picking.forEach { reason ->
                    OutlinedButton(
                        onClick = { sendShared(if (picking === amber) "Amber" else "Red", reason); category = null },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(reason) }
                }
                Spacer(Modifier.height(6.dp))
                // Going back only clears category; nothing is sent.
                OutlinedButton(onClick = { category = null }, modifier = Modifier.fillMaxWidth()) { Text("← back") }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // These buttons pass an empty reason straight to the model, without the permission
                // gate, and are disabled while a request is working.
                Button(onClick = { model.sendShared("Amber", "") }, enabled = !shared.working, modifier = Modifier.weight(1f)) { Text("But first…") }
                Button(onClick = { model.sendShared("Red", "") }, enabled = !shared.working, modifier = Modifier.weight(1f)) { Text("But first…") }
            }
        }
        // The cancel item exists only while activeEventId is non-null.
        if (shared.activeEventId != null) {
            item { Button(onClick = { model.endShared() }, modifier = Modifier.fillMaxWidth()) { Text("I'm OK now (cancel)") } }
        }
        // The error text is shown as long as the model keeps errorMessage set.
        shared.errorMessage?.let { n ->
            item { Text(n, fontFamily = FontFamily.Monospace) }
        }
        // Incoming shared events.
        if (shared.events.isNotEmpty()) {
            item { Text("nearby events", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold) }
            // Rows are keyed by stableId, so a refreshed or reordered list keeps each row's
            // identity.
            items(shared.events, key = { it.stableId }) { ev ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // An event with ackCount 0 reads "needs help" and offers Help, which
                    // acknowledges it by stableId; with ackCount 2 it reads "being helped" and
                    // shows "2 ack" instead of the button.
                    val unattended = ev.ackCount == 0
                    val headline = if (unattended) "${ev.category} — needs help" else "${ev.category} — being helped"
                    Text("#${ev.senderCallsign} $headline", fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
                    if (ev.ackCount > 0) {
                        Text("${ev.ackCount} ack", fontFamily = FontFamily.Monospace)
                    } else {
                        Button(onClick = { model.acknowledge(ev.stableId) }) { Text("Help") }
                    }
                }
            }
        }
    }
    }
}

/**
 * This is the Amber reason set; the screen recognises Amber by reference to this exact list.
 */
private val amber = listOf(
    "Need supplies", "Need pickup", "Low battery / no comms", "Lost but safe",
    "Stuck but safe", "Equipment issue", "Weather exposure early warning",
)

/**
 * This is the Red reason set; any picked list that is not amber is labelled Red.
 */
private val red = listOf(
    "Injured", "Life-threatening", "Medical assistance", "Evacuation",
    "Trapped / stuck danger", "Fire / smoke", "Water / drowning risk",
    "Animal threat", "Violence / security threat", "Custom reason",
)
