/*
 * Renders the user's own story avatar as a lazy-list item. The id and name come from the shared
 * identity state, and the story flag comes from the own-updates list. Taps lead to the updates
 * screen, and the add action opens capture mode.
 */
package com.evterio.comm.feature.home

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.feature.updates.ContactUpdate

internal class OwnStoryAvatarItem(
    private val ownUpdates: List<ContactUpdate>,
    private val nav: NavController,
    private val identity: State<LocalIdentity?>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ): Unit = OwnStoryAvatar(
        ownUserId = identity.value?.remoteUserId,
        // A blank display name falls back to the callsign; anything still blank shows "You"
        ownName = identity.value?.displayName?.ifBlank { identity.value?.callsign }.orEmpty().ifBlank { "You" },
        hasOwnStory = ownUpdates.isNotEmpty(),
        onOpen = remember(ownUpdates, nav) {
            {
                // Opens the first own update by id. With an empty list the let is skipped, so the
                // elvis falls back to the plain updates route. The remember keys rebuild this
                // lambda whenever the list changes.
                ownUpdates.firstOrNull()?.let { nav.navigate("updates?updateId=${Uri.encode(it.id)}") }
                    ?: nav.navigate("updates")
            }
        },
        onAdd = remember(nav) { { nav.navigate("updates?capture=true") } },
    )
}
