/*
 * Bundles one entry's viewer state, direction, both labels and missed-alert flag.
 */
package com.evterio.comm.core.callhistory

data class CallHistoryPresentation(
    val state: CallViewerState,
    val direction: CallDirection,
    val listLabel: String,
    val timelineLabel: String,
    val missedAlertEligible: Boolean,
)
