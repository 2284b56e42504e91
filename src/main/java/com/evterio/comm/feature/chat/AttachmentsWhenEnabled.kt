package com.evterio.comm.feature.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Without local history, a single empty list replaces stored attachments.
 */
internal fun ChatViewModel.attachmentsWhenEnabled(usesLocalHistory: Boolean):
    Flow<List<MessageAttachment>> = if (usesLocalHistory) {
    attachmentRepo.observe(channelId)
} else {
    flowOf(emptyList())
}
