/*
 * Maps attachment ids to suspend cancel actions. A new registration replaces the earlier action
 * for that id, and cancel removes the entry before running it, so each action runs at most once.
 */
package com.evterio.comm.data.attachment

import java.util.concurrent.ConcurrentHashMap

object AttachmentTransferCancellationRegistry {
    private val cancelActions = ConcurrentHashMap<String, suspend () -> Unit>()

    fun register(attachmentId: String, cancel: suspend () -> Unit) {
        cancelActions[attachmentId] = cancel
    }

    fun clear(attachmentId: String) {
        cancelActions.remove(attachmentId)
    }

    suspend fun cancel(attachmentId: String): Boolean {
        val cancel = cancelActions.remove(attachmentId) ?: return false
        cancel()
        return true
    }
}
