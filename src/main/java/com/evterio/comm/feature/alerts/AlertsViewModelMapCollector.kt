/*
 * Turns each emitted contact list into one map from non-blank remote user id to
 * ContactIdentity.primary of the model's domain for that contact, then passes the map downstream.
 */
package com.evterio.comm.feature.alerts

import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.data.local.entity.ContactEntity
import kotlinx.coroutines.flow.FlowCollector

internal class AlertsViewModelMapCollector(
    private val collector: FlowCollector<Map<String, String>>,
    private val model: AlertsViewModel,
) : FlowCollector<List<ContactEntity>> {
    override suspend fun emit(value: List<ContactEntity>) {
        // Contacts with a null or blank remoteUserId are skipped; if two contacts share an id,
        // toMap keeps the later one.
        collector.emit(value.mapNotNull { contact ->
            contact.remoteUserId
                ?.takeIf(String::isNotBlank)
                ?.let { matrixUserId ->
                    matrixUserId to ContactIdentity.primary(model.domain(contact))
                }
        }.toMap())
    }
}
