/*
 * Picks the finished calls with this chat's peer, keeping one per call id, oldest first.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.core.callhistory.CallHistoryItem
import com.evterio.comm.domain.model.InRangeContact

internal fun callEvents(
    contact: InRangeContact?,
    finishedCalls: List<CallHistoryItem>,
): List<CallHistoryItem> {
    val remoteUserId = contact?.remoteUserId
    // No contact or a blank peer id yields no events at all.
    if (remoteUserId.isNullOrBlank()) return emptyList()
    return finishedCalls
        .asSequence()
        .filter { it.peerUserId == remoteUserId }
        .distinctBy { it.callId }
        .sortedBy { it.createdAt }
        .toList()
}
