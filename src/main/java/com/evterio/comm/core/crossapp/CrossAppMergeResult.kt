/*
 * Pairs an event with the disposition its merge ended in.
 */
package com.evterio.comm.core.crossapp

data class CrossAppMergeResult(
    val event: CrossAppEvent,
    val disposition: CrossAppMergeDisposition,
)
