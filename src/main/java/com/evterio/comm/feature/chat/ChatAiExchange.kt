/*
 * One AI exchange entry, pairing a role string with its text.
 */
package com.evterio.comm.feature.chat

data class ChatAiExchange(
    val role: String,
    val text: String
)
