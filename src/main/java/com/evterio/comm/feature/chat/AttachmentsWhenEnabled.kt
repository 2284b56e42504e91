/*
 * Streams the channel's attachments from the repository when local history is on; otherwise emits
 * one empty list and completes.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

internal fun ChatViewModel.attachmentsWhenEnabled(usesLocalHistory: Boolean):
    Flow<List<MessageAttachmentEntity>> = if (usesLocalHistory) {
    attachmentRepo.observe(channelId)
} else {
    flowOf(emptyList())
}
