/*
 * Draws the lazy-list row at an index as a PairingRequestCard whose body is PairingRequestContent,
 * given the request and the shared view model.
 */
package com.evterio.comm.feature.people

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.evterio.comm.domain.model.PairingRequest

class PeopleScreenPairingRequestItem(
    private val items: List<@JvmWildcard Any?>,
    private val vm: PeopleViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // A non-PairingRequest entry here throws ClassCastException.
        val r = items[index] as PairingRequest
        PairingRequestCard(request = r) {
            PairingRequestContent(
                vm = vm,
                request = r,
            )
        }
    }
}
