/*
 * Holds one alert mode for each source app, plus a critical-override flag.
 */
package com.evterio.comm.feature.alerts

import com.evterio.comm.core.crossapp.CrossAppAlertMode

internal data class CrossAppPolicySnapshot(
    val nav: CrossAppAlertMode,
    val evac: CrossAppAlertMode,
    val survival: CrossAppAlertMode,
    val criticalOverride: Boolean,
)
