/*
 * Edits panic-mode settings kept in PanicModeStore and exposes the store's state along with the
 * user's contacts, which are shared while the screen is subscribed. Only trusted contacts can be
 * added as recipients, whether one at a time or in ICE and favorite groups.
 */
package com.evterio.comm.feature.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.panic.PanicModeState
import com.evterio.comm.core.panic.PanicModeStore
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.repository.PeopleRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PanicSettingsViewModel @Inject constructor(
    people: PeopleRepository,
    @ApplicationContext context: Context,
) : ViewModel() {
    private val store = PanicModeStore.get(context)

    val state: StateFlow<PanicModeState> = store.state
    /**
     * Starts as an empty list and keeps collecting for 5 seconds after the last subscriber leaves.
     */
    val contacts: StateFlow<List<InRangeContact>> = people.contacts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Only trusted contacts can be panic recipients.
    fun toggle(contact: InRangeContact) {
        if (contact.trustStatus != TrustStatus.Trusted) return
        val selectedIds = state.value.recipientContactIds
        // Flips membership: a contact already in the selected ids is removed, and any other
        // contact is added.
        store.setRecipient(contact.id, contact.id !in selectedIds)
    }

    fun addIce() = addMatching { it.isIce }

    fun addFavorites() = addMatching { it.isFavorite }

    private fun addMatching(predicate: (InRangeContact) -> Boolean) = viewModelScope.launch {
        // This reads the current snapshot. Until the shared flow has emitted, it is the empty
        // list, and then nothing is added.
        val ids = contacts.value
            .filter { it.trustStatus == TrustStatus.Trusted && predicate(it) }
            .map { it.id }
        store.addRecipients(ids)
    }

    // Panic mode cannot be switched off while it is active.
    fun setEnabled(enabled: Boolean) {
        // Only turning panic mode off is blocked while it is active; turning it on always goes to
        // the store.
        if (!enabled && state.value.active) return
        store.setEnabled(enabled)
    }

    fun deactivateAuthorized() {
        // This goes through store.clear instead of setEnabled, so the active check above does not
        // apply.
        store.clear()
    }

    fun setShareLocation(enabled: Boolean) {
        store.setShareLastKnownLocation(enabled)
    }
}
