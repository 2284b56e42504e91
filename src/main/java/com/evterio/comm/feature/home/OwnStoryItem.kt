/*
 * Renders the user's own story avatar; tapping opens their first update, and the capture action
 * opens updates with capture=true.
 */
package com.evterio.comm.feature.home

import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.feature.updates.ContactUpdate

internal class OwnStoryItem(
    private val ownUpdates: List<ContactUpdate>,
    private val nav: NavController,
    private val identity: State<LocalIdentity?>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The label falls back from display name to callsign to "You", treating blank as missing;
        // for example, a blank display name with callsign "K1" gives "K1".
        OwnStoryAvatar(identity.value?.remoteUserId, (identity.value?.displayName?.ifBlank { identity.value?.callsign } ?: "").ifBlank { "You" }, ownUpdates.isNotEmpty(), {
            val latest = ownUpdates.firstOrNull()
            // With no own updates, the plain updates route opens instead.
            if (latest != null) nav.navigate("updates?updateId=${Uri.encode(latest.id)}") else nav.navigate("updates")
        }, { nav.navigate("updates?capture=true") })
    }
}
