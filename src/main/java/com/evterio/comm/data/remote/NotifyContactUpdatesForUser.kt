/*
 * For each inserted audience row whose viewer_user_id equals currentUser and whose update_id is
 * non-blank, calls notifyContactUpdate with that id once the deduplicator accepts it.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun SupabaseRealtimeConnectionManager.notifyContactUpdatesForUser(
    updateAudienceInserts: Flow<PostgresAction.Insert>,
    currentUser: String
) {
    updateAudienceInserts.collect { insert ->
        val viewerUserId = insert.record["viewer_user_id"]?.jsonPrimitive?.contentOrNull
        val updateId = insert.record["update_id"]?.jsonPrimitive?.contentOrNull
        // Because of short-circuiting, accept is called only for rows that pass both checks, so
        // rows for other users never reach the deduplicator.
        if (viewerUserId == currentUser && !updateId.isNullOrBlank() && deduplicator.accept("contact-update:$updateId")) {
            notifyContactUpdate(updateId)
        }
    }
}
