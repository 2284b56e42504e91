/*
 * Asks the view model to refresh the QR for each true value and ignores every false value.
 */
package com.evterio.comm.feature.home

import kotlinx.coroutines.flow.FlowCollector

class RefreshOnRegistrationCollector(private val model: IdentityViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { if (value) model.refreshQr() }
}
