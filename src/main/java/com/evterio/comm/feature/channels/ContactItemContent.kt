/*
 * Builds one contact search row for an index, marked as opening when its id equals the shared
 * opening-contact state, with a click that opens the contact through the view model.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.evterio.comm.domain.model.InRangeContact

class ContactItemContent(
    private val items: List<InRangeContact>,
    private val viewModel: ChannelsViewModel,
    private val openingContactId: State<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        ContactSearchRow(
            contact = contact,
            opening = openingContactId.value == contact.id,
            onClick = remember(viewModel, contact) {
                contactOpenAction(viewModel, contact)
            },
        )
    }
}
