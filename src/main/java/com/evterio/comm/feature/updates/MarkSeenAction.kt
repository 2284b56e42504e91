/*
 * Opens a contact update: records its id, then marks it seen.
 */
package com.evterio.comm.feature.updates

import androidx.compose.runtime.MutableState

/**
 * Each invocation overwrites openedUpdateId, so it holds only the latest opened update.
 */
internal class MarkSeenAction(private val update: ContactUpdate, private val vm: UpdatesViewModel, private val openedUpdateId: MutableState<String?>) : () -> Unit {
    override fun invoke(){
        openedUpdateId.value = update.id
        vm.markSeen(update)
    }
}
