/*
 * Orders message entities oldest first by timestamp, using compareValues from the Kotlin standard
 * library.
 */
package com.evterio.comm.core.notifications

import com.evterio.comm.data.local.entity.MessageEntity

class MessageEntityTimestampComparator<T> : Comparator<MessageEntity> {
    override fun compare(a: MessageEntity, b: MessageEntity): Int = compareValues(a.timestamp, b.timestamp)
}
