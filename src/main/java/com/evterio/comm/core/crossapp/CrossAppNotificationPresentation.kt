/*
 * Carries a notification's title, body, priority and whether event details show.
 */
package com.evterio.comm.core.crossapp

data class CrossAppNotificationPresentation(
    val title: String,
    val body: String,
    val priority: CrossAppPriority,
    val exposeSensitiveDetails: Boolean,
)
