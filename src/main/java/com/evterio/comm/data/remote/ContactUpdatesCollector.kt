/*
 * Drives the contact update flow into one ContactUpdateHandler, and its suspend scope function
 * type lets it serve as a launch block.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal class ContactUpdatesCollector(
    private val contactUpdates: Flow<PostgresAction.Update>,
    private val manager: SupabaseRealtimeConnectionManager,
    private val currentUser: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Returns only when the flow completes or throws.
        contactUpdates.collect(ContactUpdateHandler(manager, currentUser))
    }
}
