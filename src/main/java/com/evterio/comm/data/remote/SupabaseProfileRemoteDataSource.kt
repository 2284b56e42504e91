/*
 * Reads and synchronises the signed-in user's profile row in the Supabase "profiles" table and
 * maps it to a RemoteProfile. fetchCurrentProfile selects the row by id, decodes the single
 * element, logs response metadata and turns the outcome into a RemoteResult. syncProfile first
 * waits for an auth session whose user id matches the caller, then calls fetchCurrentProfile. If
 * the row is missing it upserts one; if the remote display name is unset it updates it. Every
 * write is followed by a fresh select, so the returned profile is what the server holds after the
 * write.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.repository.ProfileRemoteDataSource
import com.evterio.comm.domain.repository.RemoteProfile
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonNull
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SupabaseProfileRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
) : ProfileRemoteDataSource {
    override suspend fun fetchCurrentProfile(userId: String): RemoteResult<RemoteProfile> = safeRemote("PROFILE_FETCH_FAILED") {
        val data = client.from("profiles").select { filter { eq("id", userId) } }.data
        val targetModel = ProfileRow::class.simpleName ?: ""
        // The response is normalized and reduced to a single element; a null or JsonNull element
        // means no usable row came back.
        val element = SupabaseResponseDecoder.single(SupabaseResponseDecoder.normalized(data, "profile.fetch"))
        val decoded: SupabaseDecoded<ProfileRow> = if (element != null && element !is JsonNull) {
            try {
                val row = SupabaseResponseDecoder.json.decodeFromJsonElement(ProfileRow.serializer(), element)
                val meta = SupabaseResponseDecoder.inspect(data, "profile.fetch", targetModel)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Value(row, meta)
            } catch (e: Throwable) {
                val meta = SupabaseResponseDecoder.inspect(data, "profile.fetch", targetModel, e)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            }
        } else {
            val meta = SupabaseResponseDecoder.inspect(data, "profile.fetch", targetModel)
            SupabaseResponseLogger.log(meta)
            // The flag is true only when the response held zero rows, which separates a truly
            // missing profile from another empty-looking response.
            SupabaseDecoded.Failure(meta, meta.rowCount == 0)
        }
        // Callers such as syncProfile test for the code "PROFILE_MISSING" to decide whether to
        // create the row.
        when (decoded) {
            is SupabaseDecoded.Value -> RemoteResult.Success(decoded.value.domain())
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure(
                "PROFILE_FETCH",
                "PROFILE_MISSING",
                "Supabase profile row is missing",
            )
        }
    }

    override suspend fun syncProfile(
        userId: String,
        localDisplayName: String,
        localCallsign: String?,
    ): RemoteResult<RemoteProfile> {
        // Wait up to five seconds for the auth session to expose a user.
        val sessionUserId = withTimeoutOrNull(5_000L) {
            // Polls every 50 ms; when five seconds pass without a user, withTimeoutOrNull yields
            // null and the session failure below is returned.
            while (client.auth.currentUserOrNull() == null) delay(50L)
            client.auth.currentUserOrNull()?.id
        }
        if (sessionUserId == null) {
            return RemoteResult.Failure(
                "PROFILE_SESSION_UNAVAILABLE",
                "Authenticated session is not ready for profile synchronization",
                true,
                "PROFILE_SESSION",
                "SESSION_EXPIRED",
            )
        }
        // Guards against writing one user's row while a different account is signed in, for
        // example after a sign-out and sign-in during the wait.
        if (sessionUserId != userId) {
            return RemoteResult.Failure(
                "PROFILE_SESSION_MISMATCH",
                "Authenticated user changed during profile synchronization",
                true,
                "PROFILE_SESSION",
                "SESSION_EXPIRED",
            )
        }

        val existing = fetchCurrentProfile(userId)
        if (existing is RemoteResult.Failure && existing.code == "PROFILE_MISSING") {
            return safeRemote("PROFILE_UPSERT") {
                // A null local callsign is stored as an empty string.
                client.from("profiles").upsert(
                    listOf(ProfileWrite(userId, localCallsign.orEmpty(), localDisplayName)),
                ) {
                    // Upserting on the id column updates a row that appeared since the fetch
                    // instead of failing on a duplicate key.
                    onConflict = "id"
                }
                // Re-read the row to confirm the upsert.
                val data = client.from("profiles").select { filter { eq("id", userId) } }.data
                val targetModel = ProfileRow::class.simpleName ?: ""
                val element = SupabaseResponseDecoder.single(
                    SupabaseResponseDecoder.normalized(data, "profile.confirm_after_upsert"),
                )
                val inserted: SupabaseDecoded<ProfileRow> = if (element != null && element !is JsonNull) {
                    try {
                        val row = SupabaseResponseDecoder.json.decodeFromJsonElement(ProfileRow.serializer(), element)
                        val meta = SupabaseResponseDecoder.inspect(data, "profile.confirm_after_upsert", targetModel)
                        SupabaseResponseLogger.log(meta)
                        SupabaseDecoded.Value(row, meta)
                    } catch (e: Throwable) {
                        val meta = SupabaseResponseDecoder.inspect(data, "profile.confirm_after_upsert", targetModel, e)
                        SupabaseResponseLogger.log(meta)
                        SupabaseDecoded.Failure(meta, false)
                    }
                } else {
                    val meta = SupabaseResponseDecoder.inspect(data, "profile.confirm_after_upsert", targetModel)
                    SupabaseResponseLogger.log(meta)
                    // Zero rows after the upsert is reported as PROFILE_EMPTY_RESULT, meaning the
                    // write could not be read back.
                    SupabaseDecoded.Failure(meta, meta.rowCount == 0)
                }
                when (inserted) {
                    is SupabaseDecoded.Value -> RemoteResult.Success(inserted.value.domain())
                    is SupabaseDecoded.Failure -> inserted.toRemoteFailure(
                        "PROFILE_UPSERT",
                        "PROFILE_EMPTY_RESULT",
                        "Profile upsert returned zero rows",
                    )
                }
            }
        }
        // Past this line the compiler treats existing as a Success, which gives access to
        // existing.value.
        if (existing !is RemoteResult.Success) return existing
        // The remote name counts as unset when it is blank or equals the placeholder "AnonIncog
        // User".
        val shouldSeedDisplayName =
            existing.value.displayName.isBlank() ||
                existing.value.displayName == "AnonIncog User"
        // The local name is pushed only if it is a real name. For example, remote "AnonIncog User"
        // and local "Kite" leads to an update, while a blank local name, or a remote name that is
        // already set, returns the existing profile unchanged.
        if (!shouldSeedDisplayName || localDisplayName.isBlank() || localDisplayName == "AnonIncog User") {
            return existing
        }
        return safeRemote("PROFILE_UPDATE") {
            // Only the display name is written; callsign and the other columns keep their remote
            // values.
            client.from("profiles").update(
                ProfileUpdate(localDisplayName),
            ) { filter { eq("id", userId) } }
            // Re-read the row to confirm the update.
            val data = client.from("profiles").select { filter { eq("id", userId) } }.data
            val targetModel = ProfileRow::class.simpleName ?: ""
            val element = SupabaseResponseDecoder.single(
                SupabaseResponseDecoder.normalized(data, "profile.confirm_after_update"),
            )
            val updated: SupabaseDecoded<ProfileRow> = if (element != null && element !is JsonNull) {
                try {
                    val row = SupabaseResponseDecoder.json.decodeFromJsonElement(ProfileRow.serializer(), element)
                    val meta = SupabaseResponseDecoder.inspect(data, "profile.confirm_after_update", targetModel)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Value(row, meta)
                } catch (e: Throwable) {
                    val meta = SupabaseResponseDecoder.inspect(data, "profile.confirm_after_update", targetModel, e)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Failure(meta, false)
                }
            } else {
                val meta = SupabaseResponseDecoder.inspect(data, "profile.confirm_after_update", targetModel)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, meta.rowCount == 0)
            }
            when (updated) {
                is SupabaseDecoded.Value -> RemoteResult.Success(updated.value.domain())
                is SupabaseDecoded.Failure -> updated.toRemoteFailure(
                    "PROFILE_UPDATE",
                    "PROFILE_EMPTY_RESULT",
                    "Profile update returned zero rows",
                )
            }
        }
    }

    /**
     * Copies id, callsign, display name and updatedAt into the domain type, in that order.
     */
    private fun ProfileRow.domain() = RemoteProfile(id, callsign, displayName, updatedAt)
}
