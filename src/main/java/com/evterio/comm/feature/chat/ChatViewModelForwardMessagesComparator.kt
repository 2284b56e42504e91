/*
 * Orders messages by ascending timestamp. Equal timestamps compare as zero, so a stable sort keeps
 * their input order.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.Message

import java.util.Comparator

import kotlin.comparisons.compareValues

class ChatViewModelForwardMessagesComparator : Comparator<Message> {
    override fun compare(left: Message, right: Message): Int = compareValues(left.timestamp, right.timestamp)
}
