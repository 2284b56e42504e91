/*
 * An AI inbox entry holding string id, title, text and kind.
 */
package com.evterio.comm.feature.chat

data class ChatAiInboxMessage(
    val id: String,
    val title: String,
    val text: String,
    val kind: String
)
