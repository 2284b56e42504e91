/*
 * Re-syncs the current user's contacts on each device-trust update that the deduplicator accepts.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

internal suspend fun SupabaseRealtimeConnectionManager.syncContactsOnDeviceTrustUpdates(
    deviceTrustUpdates: Flow<PostgresAction.Update>,
    currentUser: String
) {
    // The key is the whole record's string form, so two updates with identical rows produce the
    // same key.
    deviceTrustUpdates.collect { update ->
        if (deduplicator.accept("device-trust-update:${update.record}")) contacts.syncContacts(currentUser)
    }
}
