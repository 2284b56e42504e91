/*
 * Draws the lazy-list row at an index as a clickable Card for an InRangeContact, and clicking
 * hands the contact and the shared selectedId state to ContactSelectionAction.
 */
package com.evterio.comm.feature.people

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.evterio.comm.domain.model.InRangeContact

class PeopleScreenContactItem(
    private val items: List<@JvmWildcard Any?>,
    private val selectedId: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index] as InRangeContact
        // Keyed on c, so recompositions reuse one handler until the contact at this row changes.
        val click = remember(c) {
            { ContactSelectionAction(c, selectedId) }
        }
        Card(
            onClick = click,
        ) {
            ContactCardContent(c = c)
        }
    }
}
