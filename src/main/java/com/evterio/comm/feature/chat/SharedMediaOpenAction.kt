/*
 * Binds an attachment to a callback as a no-argument action that passes the attachment's id to
 * onOpen.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.data.local.entity.MessageAttachmentEntity

private class SharedMediaOpenAction(
    private val onOpen: (String) -> Unit,
    private val attachment: MessageAttachmentEntity,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(attachment.id)
    }
}
