package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableState

import com.evterio.comm.data.local.entity.MessageAttachmentEntity

internal class AttachmentOpenAction(
    private val vm: ChatViewModel,
    private val attachment: MessageAttachmentEntity,
    private val mediaBrowserOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        mediaBrowserOpen.value = false
        vm.openAttachment(attachment.id)
    }
}
