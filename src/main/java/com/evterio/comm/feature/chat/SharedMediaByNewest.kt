/*
 * Sorts attachments so the newest createdAt comes first.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.data.local.entity.MessageAttachmentEntity

private class SharedMediaByNewest : Comparator<MessageAttachmentEntity> {
    override fun compare(
        a: MessageAttachmentEntity,
        b: MessageAttachmentEntity,
    ): Int {
        // Passing b before a reverses natural order, giving descending.
        return compareValues(b.createdAt, a.createdAt)
    }
}
