/*
 * Feedback submission status: in progress, sent, and an optional user-facing message.
 */
package com.evterio.comm.feature.settings

data class FeedbackUiState(
    val submitting: Boolean = false,
    val sent: Boolean = false,
    val message: String? = null
)
