package com.evterio.comm.feature.alerts

// Hides dismissed alerts and shows the newest first.
internal fun alerts(
    items: List<AlertCenterItem>,
    dismissedIds: Set<String>
): List<AlertCenterItem> =
    items
        .filter { it.id !in dismissedIds }
        .sortedByDescending { it.timestamp }
