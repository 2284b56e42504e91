/*
 * Builds an alert for each missed incoming call and merges these alerts into the generated ones.
 * Each call is matched to a contact by peer user id, which gives a display name and, through that
 * contact's direct channel, a chat route. The merged list is sorted by alert priority, then by
 * time, newest first.
 */
package com.evterio.comm.feature.alerts

import com.evterio.comm.core.callhistory.CallHistoryItem
import com.evterio.comm.core.callhistory.CallType
import com.evterio.comm.core.callhistory.CallViewerState
import com.evterio.comm.core.callhistory.presentation
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.data.local.entity.ChannelEntity
import com.evterio.comm.data.local.entity.ContactEntity

import java.util.Locale

// Turns each missed incoming call (one per call id) into an alert.
internal fun AlertsViewModel.generatedWithCalls(
    generated: List<AlertCenterItem>,
    callItems: List<CallHistoryItem>,
    contacts: List<ContactEntity>,
    channels: List<ChannelEntity>
): List<AlertCenterItem> {
    // distinctBy keeps only the first history entry for each call id, so a call logged twice
    // yields one alert.
    val missedCalls = callItems
        .asSequence()
        .filter { it.presentation().state == CallViewerState.MISSED_INCOMING }
        .distinctBy(CallHistoryItem::callId)
        .map { item ->
            val contact = contacts.firstOrNull { it.remoteUserId == item.peerUserId }
            // Without a matching contact, this uses the history's peer name, or a fixed label when
            // that name is blank.
            val peerName = contact?.let { ContactIdentity.primary(domain(it)) }
                ?: item.peerName.ifBlank { "AnonIncog contact" }
            // With no contact or no direct channel, this is null, so the alert routes to the
            // alerts screen and has no message route.
            val chatRoute = contact?.let { entity ->
                channels.firstOrNull { it.type == "Direct" && it.remoteContactId == entity.id }
            }?.let { "chat?channelId=${it.id}" }
            val content = if (item.callType == CallType.VIDEO) "Video" else "Voice"
            // The copied call carries the resolved peer name, so it matches the name shown in the
            // title.
            AlertCenterItem(
                id = "missed-call:${item.callId}",
                title = "${if (item.callType == CallType.VIDEO) "MISSED VIDEO CALL" else "MISSED CALL"} \u00b7 ${peerName.uppercase(Locale.ROOT)}",
                detail = "$content call \u00b7 ${AlertsViewModel.relativeAge(item.createdAt)}",
                severity = AlertSeverity.Warning,
                route = chatRoute ?: "alerts",
                timestamp = item.endedAt ?: item.createdAt,
                messageRoute = chatRoute,
                priority = 250,
                call = item.copy(peerName = peerName)
            )
        }
        .toList()

    return (missedCalls + generated).sortedWith(
        compareByDescending<AlertCenterItem> { AlertsViewModel.alertPriority(it) }
            .thenByDescending { it.timestamp }
    )
}
