/*
 * UI state for a QR reveal prompt, with its failure count and error.
 */
package com.evterio.comm.feature.home

data class QrDisclosureState(
    val promptVisible: Boolean = false,
    val revealed: Boolean = false,
    val submitting: Boolean = false,
    val failures: Int = 0,
    val error: String? = null,
)
