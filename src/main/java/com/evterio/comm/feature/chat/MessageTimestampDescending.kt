/*
 * Orders messages by timestamp, newest first.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.Message
import java.util.Comparator
import kotlin.comparisons.compareValues

private class MessageTimestampDescending : Comparator<Message> {
    /**
     * Arguments are swapped, so larger timestamps sort earlier; equal timestamps give 0.
     */
    override fun compare(o1: Message, o2: Message): Int =
        compareValues(o2.timestamp, o1.timestamp)
}
