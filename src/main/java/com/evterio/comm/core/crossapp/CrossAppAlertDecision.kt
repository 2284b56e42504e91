/*
 * Four alert flags; only criticalOverrideApplied has a default, false.
 */
package com.evterio.comm.core.crossapp

data class CrossAppAlertDecision(
    val displayInAlerts: Boolean,
    val postAndroidNotification: Boolean,
    val soundAndVibrate: Boolean,
    val criticalOverrideApplied: Boolean = false,
)
