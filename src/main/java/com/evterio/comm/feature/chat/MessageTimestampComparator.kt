/*
 * Orders messages by ascending timestamp; equal timestamps compare as equal.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.Message

import java.util.Comparator

class MessageTimestampComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int =
        compareValues(a.timestamp, b.timestamp)
}
