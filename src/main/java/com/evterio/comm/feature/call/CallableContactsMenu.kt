/*
 * Fills a dropdown with one entry per callable contact, or with a single disabled placeholder when
 * the list is empty. Each entry shows a label built from the contact's remote id and primary name.
 * Its trailing icon holds voice and video call buttons that share the picker state, so starting
 * either call closes the menu. Because invoke extends ColumnScope, it must be called from a column
 * scope such as a menu's content.
 */
package com.evterio.comm.feature.call

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.domain.model.InRangeContact

internal class CallableContactsMenu(
    private val callableContacts: List<InRangeContact>,
    private val model: CallsV2ViewModel,
    private val context: Context,
    private val showNewCallPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        if (callableContacts.isEmpty()) {
            // The placeholder is disabled and has a no-op click, so an empty list shows text that
            // cannot be selected.
            DropdownMenuItem(text = { NoContactsText() }, onClick = {}, enabled = false)
        } else {
            callableContacts.forEach { contact ->
                val remoteUserId = requireNotNull(contact.remoteUserId)
                val name = ContactIdentity.primary(contact)
                // The row's own click does nothing; calls start only from the trailing buttons.
                DropdownMenuItem(
                    text = { ContactLabel(remoteUserId = remoteUserId, name = name) },
                    trailingIcon = {
                        CallableContactActions(
                            model = model,
                            context = context,
                            remoteUserId = remoteUserId,
                            name = name,
                            showNewCallPicker = showNewCallPicker,
                        )()
                    },
                    onClick = {},
                )
            }
        }
    }
}
