/*
 * Feeds realtime contact insert events to the contact graph resync, and its function type matches
 * a coroutine launch block.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal class ContactInsertsCollector(
    private val contactInserts: Flow<PostgresAction.Insert>,
    private val manager: SupabaseRealtimeConnectionManager,
    private val currentUser: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the flow ends, and any error from it propagates.
        contactInserts.collect(ContactInsertHandler(manager, currentUser))
    }
}
