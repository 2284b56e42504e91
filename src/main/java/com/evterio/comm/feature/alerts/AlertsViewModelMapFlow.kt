/*
 * Adapts a contact-list flow into a map flow: each collect call collects upstream again and routes
 * every list through AlertsViewModelMapCollector.
 */
package com.evterio.comm.feature.alerts

import com.evterio.comm.data.local.entity.ContactEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AlertsViewModelMapFlow(
    private val upstream: Flow<List<ContactEntity>>,
    private val model: AlertsViewModel,
) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        // Nothing runs until collect is called, and each emission is mapped in the collector's
        // coroutine.
        upstream.collect(AlertsViewModelMapCollector(collector, model))
    }
}
