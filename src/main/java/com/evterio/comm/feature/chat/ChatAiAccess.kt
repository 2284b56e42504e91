/*
 * Bundles AI entitlement and unlimited flags with an integer remaining count.
 */
package com.evterio.comm.feature.chat

data class ChatAiAccess(
    val entitled: Boolean,
    val unlimited: Boolean,
    val remaining: Int,
    val ownerAgent: Boolean
)
