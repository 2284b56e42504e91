/*
 * Delivered and read times, each null until known; both default to null.
 */
package com.evterio.comm.domain.model

data class ReceiptResolution(val deliveredAt: Long? = null, val readAt: Long? = null)
