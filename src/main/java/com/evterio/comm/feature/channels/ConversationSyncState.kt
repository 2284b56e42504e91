/*
 * Closed set of conversation sync states; only Error carries data, its message text.
 */
package com.evterio.comm.feature.channels

sealed interface ConversationSyncState {
    data object Idle : ConversationSyncState
    data object Syncing : ConversationSyncState
    data object Success : ConversationSyncState
    data class Error(val message: String) : ConversationSyncState
    data object Offline : ConversationSyncState
}
