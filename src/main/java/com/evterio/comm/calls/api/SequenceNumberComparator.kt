/*
 * Orders signaling envelopes by ascending sequence number, and equal numbers compare as equal.
 */
package com.evterio.comm.calls.api

import com.evterio.comm.calls.signaling.CallSignalEnvelope

private class SequenceNumberComparator : Comparator<CallSignalEnvelope> {
    override fun compare(first: CallSignalEnvelope, second: CallSignalEnvelope): Int {
        return first.sequenceNumber.compareTo(second.sequenceNumber)
    }
}
