/*
 * Turns source keys and alert modes into display strings.
 */
package com.evterio.comm.core.crossapp

object CrossAppAlertModeCopy {
    /**
     * An unknown source key falls back to the raw key, so "foo" is shown as "foo".
     */
    fun title(source: String): String =
        when (source) {
            "survival" -> "AnonIncog Survival"
            "nav" -> "AnonIncog Nav"
            "evac" -> "AnonIncog Evac"
            else -> source
        }

    fun description(mode: CrossAppAlertMode): String =
        when (mode) {
            CrossAppAlertMode.ALLOW -> "Normal eligible alerts"
            CrossAppAlertMode.SILENT -> "Visible notification, no sound or vibration"
            CrossAppAlertMode.MUTE -> "No Android interruption; keep in Alerts/history"
            CrossAppAlertMode.BLOCK -> "Do not display this source's cross-app broadcasts"
        }
}
