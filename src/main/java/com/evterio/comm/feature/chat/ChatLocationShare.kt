/*
 * Provides the chat's location-sharing UI plus the helpers behind it: a bottom sheet that sends a
 * one-time snapshot or starts and stops timed live sharing, a bar that counts down live sharing,
 * message formatters, and a one-shot location lookup. Both composables read the same vm.state,
 * whose fields include working, premium, live, liveUntilEpochMs and notice, and they hand the
 * user's choices to the view model. The user's chosen expiry and live duration are local
 * remembered state. Location permission is asked for only when an action is tapped; that action is
 * parked until the system permission result comes back.
 */
package com.evterio.comm.feature.chat

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.evterio.comm.domain.model.DestructTimer
import kotlinx.coroutines.suspendCancellableCoroutine
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume

/** User-triggered location sharing. A one-time coordinate is free; live tracking is Premium. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatLocationShareSheet(vm: ChatLocationShareViewModel, onDismiss: () -> Unit) {
    val state by vm.state.collectAsState()
    // Defaults to one hour; being remembered, the chosen expiry resets when the sheet leaves
    // composition and is shown again.
    var timer by remember { mutableStateOf(DestructTimer.Hour1) }
    var liveMinutes by remember { mutableIntStateOf(30) }
    // Holds at most one action deferred across the permission dialog; a second tap before the
    // result arrives replaces the first.
    var pendingAfterPermission by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Runs the parked action if either permission was granted, so a coarse-only grant still
    // proceeds; the action is cleared in every case so a later grant cannot replay a stale tap.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) pendingAfterPermission?.invoke()
        pendingAfterPermission = null
    }
    // If access is already granted, the action runs at once; otherwise it is parked and both fine
    // and coarse are requested, and the launcher callback decides whether it runs.
    fun withPermission(action: () -> Unit) {
        if (vm.hasLocationPermission()) action()
        else {
            pendingAfterPermission = action
            launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("SHARE LOCATION", style = MaterialTheme.typography.titleLarge)
            Text(
                "Comms does not read your location until you choose one of the actions below.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text("MESSAGE EXPIRY", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                listOf(DestructTimer.Seconds30, DestructTimer.Minutes5, DestructTimer.Hour1, DestructTimer.Hours24).forEach { item ->
                    FilterChip(selected = timer == item, onClick = { timer = item }, label = { Text(item.label) })
                }
            }
            // Disabled while the view model reports work in progress, so another snapshot cannot
            // be triggered during a lookup; the label switches to a progress text for the same
            // period.
            Button(
                onClick = { withPermission { vm.shareCurrent(timer) } },
                enabled = !state.working,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (state.working) "LOCATING…" else "SEND CURRENT LOCATION")
            }
            Text(
                "Free: one current-location snapshot. Location access stops immediately after the fix is obtained.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            HorizontalDivider()
            Text("LIVE TRACKING · PREMIUM", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            // Only premium accounts see the duration chips and start/stop controls; others see the
            // explanatory text in the else branch.
            if (state.premium) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    listOf(15, 30, 60, 120).forEach { minutes ->
                        FilterChip(selected = liveMinutes == minutes, onClick = { liveMinutes = minutes }, label = { Text("$minutes min") })
                    }
                }
                // The live flag picks the button: stop needs no permission, while start goes
                // through the permission check and passes both the chosen duration and the same
                // expiry used for snapshots.
                if (state.live) {
                    Button(
                        onClick = { vm.stopLive() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("STOP SHARING LIVE LOCATION") }
                } else {
                    OutlinedButton(
                        onClick = { withPermission { vm.startLive(liveMinutes, timer) } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("START LIVE SHARING") }
                }
                Text(
                    "Runs only for the selected time using an Android foreground location service. No background-location permission is requested.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    "Live tracking is available with Premium. Free accounts can always send a one-time current location.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Shown only while the view model sets a notice.
            state.notice?.let {
                Text(it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
fun ChatLiveLocationBar(vm: ChatLocationShareViewModel) {
    val state by vm.state.collectAsState()
    // Returns before any state or effect is created, so nothing is drawn and no ticking runs while
    // live sharing is off.
    if (!state.live) return
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the end time, so a new end time restarts the loop; it refreshes now once a second
    // and exits once now reaches the end, which stops recomposition ticks.
    LaunchedEffect(state.liveUntilEpochMs) {
        while (state.liveUntilEpochMs > now) {
            kotlinx.coroutines.delay(1_000)
            now = System.currentTimeMillis()
        }
    }
    // Rounds up to the next minute, never below one: 90,000 ms left gives 1 + 1 = 2 ("2m left"),
    // and 0 or a past end time gives 1.
    val minutes = ((state.liveUntilEpochMs - now).coerceAtLeast(0L) / 60_000L) + 1L
    Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "● LIVE LOCATION · ${minutes}m left",
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { vm.stopLive() }) { Text("STOP") }
        }
    }
}

/**
 * Coordinates are formatted with Locale.US to six decimals, so the separator stays a dot in any
 * device locale. The accuracy line appears only when the fix carries one and is truncated to whole
 * meters, so 12.7 becomes 12.
 */
fun snapshotText(location: Location): String = buildString {
    append("📍 CURRENT LOCATION\n")
    append("https://maps.google.com/?q=${"%.6f".format(Locale.US, location.latitude)},${"%.6f".format(Locale.US, location.longitude)}")
    if (location.hasAccuracy()) append("\nAccuracy ~${location.accuracy.toInt()} m")
}

/**
 * Builds the same link and accuracy lines as the snapshot, then adds endAt, an epoch-millisecond
 * time, rendered in the device's short time format.
 */
fun liveText(location: Location, endAt: Long): String = buildString {
    append("📡 LIVE LOCATION UPDATE\n")
    append("https://maps.google.com/?q=${"%.6f".format(Locale.US, location.latitude)},${"%.6f".format(Locale.US, location.longitude)}")
    if (location.hasAccuracy()) append("\nAccuracy ~${location.accuracy.toInt()} m")
    append("\nSharing ends ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(endAt))}")
}

/**
 * Either permission is enough, so coarse-only access counts as granted.
 */
fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Reads the current coordinate on demand; a last-known fix under two minutes old is reused.
 * Returns null without a location permission, a location service or an enabled provider.
 */
@SuppressLint("MissingPermission")
suspend fun currentLocation(context: Context): Location? {
    if (!hasLocationPermission(context)) return null
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    // GPS is preferred, with network as the fallback; if neither is enabled the function returns
    // null before any request is made.
    val provider = when {
        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
        manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        else -> return null
    }
    // A cached fix is reused only if it is under 120,000 ms old by the wall clock: one that is 90
    // s old is returned, while one that is 3 min old falls through to a fresh request. An
    // exception while reading the cache counts as no fix.
    runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
        ?.takeIf { System.currentTimeMillis() - it.time < 2 * 60_000L }?.let { return it }

    // Suspends until a single result arrives. The isActive checks keep a late callback from
    // resuming a continuation that has already finished or been cancelled.
    return suspendCancellableCoroutine { continuation ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the platform delivers one result, possibly null, on the main
            // executor; no cancellation signal is passed.
            manager.getCurrentLocation(provider, null, context.mainExecutor) { location ->
                if (continuation.isActive) continuation.resume(location)
            }
        } else {
            // Before API 30, a listener resumes on the first fix and then unregisters itself so no
            // further updates arrive.
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    if (continuation.isActive) continuation.resume(location)
                    runCatching { manager.removeUpdates(this) }
                }
                override fun onProviderEnabled(provider: String) = Unit
                override fun onProviderDisabled(provider: String) {
                    // With the provider switched off no fix can arrive, so the request ends with
                    // no location.
                    if (continuation.isActive) continuation.resume(null)
                    runCatching { manager.removeUpdates(this) }
                }
                @Suppress("DEPRECATION")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            }
            // Updates are delivered on the main looper, so this path does not need a looper on the
            // calling thread.
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            // If the caller is cancelled before a fix arrives, the listener is removed so the
            // pending request stops.
            continuation.invokeOnCancellation { runCatching { manager.removeUpdates(listener) } }
        }
    }
}
