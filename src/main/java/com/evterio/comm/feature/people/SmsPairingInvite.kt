/*
 * Carries a phone number and its pairing code for an SMS invite.
 */
package com.evterio.comm.feature.people

data class SmsPairingInvite(
    val phone: String,
    val code: String,
)
