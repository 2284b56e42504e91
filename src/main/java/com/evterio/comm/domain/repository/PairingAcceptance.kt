/*
 * Carries the contact's user id and conversation id from an accepted pairing.
 */
package com.evterio.comm.domain.repository

data class PairingAcceptance(
    val contactUserId: String,
    val conversationId: String
)
