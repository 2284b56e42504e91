/*
 * Orders channels by name, ignoring case, so "alpha" and "Alpha" compare equal and keep their
 * input order under a stable sort.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.Channel

import java.util.Comparator

import kotlin.comparisons.compareValues

class ChatViewModelForwardTargetsComparator : Comparator<Channel> {
    override fun compare(left: Channel, right: Channel): Int = compareValues(left.name.lowercase(), right.name.lowercase())
}
