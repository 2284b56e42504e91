/*
 * Holds dashboard counts and status, with secure defaulting to true and both contact counts to
 * zero.
 */
package com.evterio.comm.domain.model

data class Dashboard(
    val activeChannels: Int,
    val queued: Int,
    val lastCheckIn: String,
    val trustedDevices: Int,
    val secure: Boolean = true,
    val trustedContacts: Int = 0,
    val pendingContacts: Int = 0,
)
