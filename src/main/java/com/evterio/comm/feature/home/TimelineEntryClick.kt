/*
 * Handles a tap on a home timeline entry. Entries carrying an update id open that update, and all
 * others select the entry's contact.
 */
package com.evterio.comm.feature.home

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.evterio.comm.feature.updates.ContactUpdate

internal class TimelineEntryClick(
    private val entry: HomeTimelineEntry,
    private val vm: HomeViewModel,
    private val nav: NavController,
    private val activeUpdates: State<List<ContactUpdate>>,
    private val selectedContactId: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        if (entry.updateId != null) {
            // The update is marked seen only if it is still among the active updates, but
            // navigation happens either way.
            activeUpdates.value.firstOrNull { it.id == entry.updateId }?.let(vm::markUpdateSeen)
            nav.navigate("updates?updateId=${Uri.encode(entry.updateId)}&capture=false")
            return
        }
        selectedContactId.value = entry.contactId
    }
}
