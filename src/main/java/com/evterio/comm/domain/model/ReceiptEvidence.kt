/*
 * One receipt event: the user id, the receipt type as text, and its creation time.
 */
package com.evterio.comm.domain.model

data class ReceiptEvidence(val userId: String, val type: String, val createdAt: Long)
