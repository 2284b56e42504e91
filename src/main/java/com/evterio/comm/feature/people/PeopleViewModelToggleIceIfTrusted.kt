/*
 * Toggles a contact's ICE flag through the view model's repo, but only for trusted contacts;
 * otherwise it sets a user-facing message instead.
 */
package com.evterio.comm.feature.people

import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.TrustStatus

internal class PeopleViewModelToggleIceIfTrusted(private val contact: InRangeContact, private val viewModel: PeopleViewModel) {
    suspend fun run() {
        if (contact.trustStatus != TrustStatus.Trusted) {
            viewModel.message.value = "Only trusted contacts can be ICE contacts"
        } else {
            // Sends the negation of this snapshot's isIce, so repeated calls flip it.
            viewModel.repo.setContactFlags(id = contact.id, ice = !contact.isIce)
        }
    }
}
