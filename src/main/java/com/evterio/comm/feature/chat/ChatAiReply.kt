/*
 * Bundles a reply text with its unlimited, remaining and ownerAgent values.
 */
package com.evterio.comm.feature.chat

data class ChatAiReply(
    val text: String,
    val unlimited: Boolean,
    val remaining: Int,
    val ownerAgent: Boolean,
)
