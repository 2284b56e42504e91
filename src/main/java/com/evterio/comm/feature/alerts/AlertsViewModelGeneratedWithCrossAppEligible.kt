/*
 * Turns cross-app events into alerts, skipping suppressed event ids and repeated events. The new
 * alerts replace any generated alert with the same id, and the merged list is sorted by alert
 * priority, then newest first.
 */
package com.evterio.comm.feature.alerts

import com.evterio.comm.core.crossapp.CrossAppEvent

private fun generatedWithCrossApp(
    generated: List<AlertCenterItem>,
    crossAppEvents: List<CrossAppEvent>,
    suppressedEvents: Set<String>
): List<AlertCenterItem> {
    val eligible = crossAppEvents
        .asSequence()
        .filter { it.eventId !in suppressedEvents }
        .distinctBy(CrossAppEvent::eventId)
    // The detail joins whichever of cooperation mode, unit name and team role are present with " |
    // "; when none are present, the event id is shown instead.
    val crossApp = eligible
        .map { event ->
            AlertCenterItem(
                id = "cross-app:${event.eventId}",
                title = "CROSS-APP EVENT",
                detail = listOfNotNull(event.cooperationMode, event.unitName, event.teamRole)
                    .joinToString(" | ")
                    .ifBlank { event.eventId },
                severity = AlertSeverity.Info,
                route = "alerts?crossAppEventId=${event.eventId}",
                timestamp = System.currentTimeMillis()
            )
        }
        .toList()
    // The id set lets the filter below drop stale copies of these alerts from the generated list.
    val crossAppIds = crossApp.asSequence().map { it.id }.toSet()
    return (generated.filterNot { it.id in crossAppIds } + crossApp).sortedWith(
        compareByDescending<AlertCenterItem> { AlertsViewModel.alertPriority(it) }
            .thenByDescending { it.timestamp }
    )
}

// Sister-app context travels in the event's action payload, as the source refs do.
private val CrossAppEvent.cooperationMode: String? get() = actionPayload["cooperation_mode"]
private val CrossAppEvent.unitName: String? get() = actionPayload["unit_name"]
private val CrossAppEvent.teamRole: String? get() = actionPayload["team_role"]
