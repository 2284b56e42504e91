/*
 * Storage contract for per-source alert modes and one global critical-override flag.
 */
package com.evterio.comm.core.crossapp

interface CrossAppAlertPolicyPersistence {
    fun readMode(sourceApp: String): CrossAppAlertMode?
    fun writeMode(sourceApp: String, mode: CrossAppAlertMode)
    fun readCriticalOverride(): Boolean
    fun writeCriticalOverride(enabled: Boolean)
}
