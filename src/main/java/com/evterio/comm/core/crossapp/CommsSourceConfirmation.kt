/*
 * Result of processing one transition request: outcome, code and revisions.
 */
package com.evterio.comm.core.crossapp

data class CommsSourceConfirmation(
    val outcome: CommsSourceProcessOutcome,
    val resultCode: String,
    val canonicalRevision: Long,
    val projectionRevision: Long
)
