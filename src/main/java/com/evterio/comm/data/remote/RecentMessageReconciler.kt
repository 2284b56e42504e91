/*
 * Re-syncs messages created within a recent time window. Once authentication is ready, it queries
 * the messages table for IDs whose created_at is at or after now minus the window and drops
 * duplicate IDs. It then passes each ID to MessageRemoteDataSource.syncMessage and sums the
 * successful values into an inserted count. The whole run is wrapped by safeRemote under the
 * RECENT_MESSAGE_SYNC_FAILED code.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RecentMessageReconciler @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val messages: MessageRemoteDataSource,
) {
    suspend fun reconcile(
        now: Long = System.currentTimeMillis(),
        windowMillis: Long = DEFAULT_WINDOW_MS,
    ): RemoteResult<Int> = safeRemote("RECENT_MESSAGE_SYNC_FAILED") {
        // Recovery is skipped with a retryable failure until authentication is ready.
        if (!auth.readyForRemoteWork()) {
            return@safeRemote RemoteResult.Failure(
                code = "AUTH_REQUIRED",
                message = "Recent-message recovery is paused until authentication is ready",
                retryable = true,
            )
        }
        // The window start is clamped at epoch 0 and sent as ISO-8601 text. For example, now
        // 1_000_000 with the default 900_000 gives 100_000 ms, which is 1970-01-01T00:01:40Z.
        val since = Instant.ofEpochMilli((now - windowMillis).coerceAtLeast(0L)).toString()
        val references = client.from("messages")
            .select(Columns.list("id")) {
                filter { gte("created_at", since) }
            }
            .decodeList<RecentMessageReference>()
            .distinctBy { reference -> reference.id }

        var inserted = 0
        var firstRetryableFailure: RemoteResult.Failure? = null
        references.forEach { reference ->
            when (val result = messages.syncMessage(reference.id)) {
                is RemoteResult.Success -> inserted += result.value

                is RemoteResult.Failure -> {
                    // Retryable failures don't stop the loop; the first one is
                    // reported once every ID has been tried. Non-retryable
                    // failures end the reconciliation at once.
                    if (!result.retryable) return@safeRemote result
                    if (firstRetryableFailure == null) firstRetryableFailure = result
                }
            }
        }
        firstRetryableFailure?.let { return@safeRemote it }
        RemoteResult.Success(inserted)
    }

    companion object {
        /**
         * Fifteen minutes: 15 × 60_000 = 900_000 ms.
         */
        const val DEFAULT_WINDOW_MS: Long = 15 * 60_000L
    }
}
