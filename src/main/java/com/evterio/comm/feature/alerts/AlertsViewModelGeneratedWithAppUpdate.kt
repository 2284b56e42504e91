/*
 * Adds an alert for a ready app release to the generated alerts, when one is given, and sorts the
 * result by alert priority, then newest first.
 */
package com.evterio.comm.feature.alerts

import com.evterio.comm.core.update.AppRelease

internal fun generatedWithAppUpdate(
    generated: List<AlertCenterItem>,
    appUpdate: AppRelease?
): List<AlertCenterItem> {
    val updateAlert = appUpdate?.let {
        AlertCenterItem(
            id = "app-update:${it.versionCode}",
            title = "APP UPDATE READY",
            detail = "Version ${it.versionName} is signed and ready to download.",
            severity = AlertSeverity.Info,
            route = "appUpdates",
            timestamp = System.currentTimeMillis(),
            priority = 125
        )
    }
    // With no release the list comes back unsorted and unchanged; otherwise distinctBy keeps the
    // new update alert over any older item with its id.
    return if (updateAlert == null) generated else (listOf(updateAlert) + generated)
        .distinctBy { it.id }
        .sortedWith(
            compareByDescending<AlertCenterItem> { AlertsViewModel.alertPriority(it) }
                .thenByDescending { it.timestamp }
        )
}
