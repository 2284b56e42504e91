/*
 * Merges group alerts with cross-app events into one alert-center list. Only nav command, waypoint
 * and sos events, and sos events from sister SOS sources, are kept, and only when the policy shows
 * them in alerts; each source reference is kept once. Group alerts whose nav SOS one of these
 * events already covers are removed. The remaining items are deduplicated by id and sorted by
 * priority, then by newest timestamp.
 */
package com.evterio.comm.feature.alerts

import com.evterio.comm.core.crossapp.CrossAppApps
import com.evterio.comm.core.crossapp.CrossAppEvent

internal class CrossAppAlertMerger(
    private val model: AlertsViewModel,
) {
    suspend operator fun invoke(
        groupAlerts: List<AlertCenterItem>,
        crossAppEvents: List<CrossAppEvent>,
        crossAppPolicies: CrossAppPolicySnapshot,
    ): List<AlertCenterItem> {
        // Events that point at the same source event share a key, so only the first of them
        // survives; an event without a reference uses its own id.
        fun eligibleKey(event: CrossAppEvent): String =
            event.sourceEventRef ?: event.eventId

        val crossAppAlerts = crossAppEvents
            .asSequence()
            .filter { event ->
                (event.originalSourceApp == "nav" && event.eventType in setOf("command", "waypoint", "sos")) ||
                    (event.originalSourceApp in CrossAppApps.sisterSosSources && event.eventType == "sos")
            }
            .filter { event -> model.crossAppPolicies.decision(event).displayInAlerts }
            .distinctBy(::eligibleKey)
            .toList()
        val suppressedNavSosRefs = crossAppAlerts
            .filter { event -> event.originalSourceApp == "nav" }
            .mapNotNull { event -> event.sourceEventRef }
            .toSet()
        // Group alerts whose nav SOS is already covered by a nav cross-app event are dropped.
        val dedupedBase = groupAlerts.filterNot { alert ->
            alert.navSos?.eventId in suppressedNavSosRefs
        }
        // Events that clear presentation still suppress group alerts through the refs above, but
        // they produce no item of their own.
        val dedupedCrossApp = crossAppAlerts
            .filterNot(CrossAppEvent::shouldClearPresentation)
            .map(AlertsViewModel.Companion::crossAppAlert)
        // Cross-app items come first, so when an id clashes, distinctBy keeps the cross-app item
        // and drops the group alert.
        return (dedupedCrossApp + dedupedBase)
            .distinctBy(AlertCenterItem::id)
            .sortedWith(compareByDescending<AlertCenterItem> { AlertsViewModel.alertPriority(it) }.thenByDescending { it.timestamp })
    }
}
