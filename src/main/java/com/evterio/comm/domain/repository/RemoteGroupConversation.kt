/*
 * Value pairing a remote conversation id with its title.
 */
package com.evterio.comm.domain.repository

data class RemoteGroupConversation(
    val conversationId: String,
    val title: String,
)
