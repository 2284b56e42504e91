/*
 * Wraps three call-related RPCs behind CallRemoteDataSource. Every public method runs through
 * authenticated, which checks the session first and only then runs the request under safeRemote.
 * Two methods decode their response with SupabaseResponseDecoder.objectValue and name the field
 * they expect. myCallPreferences parses the raw JSON itself.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.repository.CallRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SupabaseCallDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
) : CallRemoteDataSource {

    override suspend fun resolveContactNumber(remoteUserId: String): RemoteResult<String> =
        authenticated {
            // objectValue gets the raw response data, a label naming the RPC, and the field to
            // read, here phone. A Value result becomes the success payload.
            when (val decoded = SupabaseResponseDecoder.objectValue(
                client.postgrest.rpc(
                    "resolve_contact_call_target",
                    buildJsonObject {
                        put("p_contact_user_id", remoteUserId)
                    },
                ).data,
                "rpc.resolve_contact_call_target",
                "phone",
            )) {
                is SupabaseDecoded.Value -> RemoteResult.Success(decoded.value)
                is SupabaseDecoded.Failure -> decoded.toRemoteFailure(
                    "CALL_TARGET",
                    "CALL_NOT_AVAILABLE",
                    "This contact has not shared a call number",
                )
            }
        }

    override suspend fun updateMyCallPreferences(
        phoneE164: String,
        shareWithTrustedContacts: Boolean,
    ): RemoteResult<Unit> = authenticated {
        when (val decoded = SupabaseResponseDecoder.objectValue(
            client.postgrest.rpc(
                "update_my_call_preferences",
                buildJsonObject {
                    // The phone number is trimmed before it is sent, so leading or trailing
                    // whitespace never reaches the RPC.
                    put("p_phone_e164", phoneE164.trim())
                    put("p_share", shareWithTrustedContacts)
                },
            ).data,
            "rpc.update_my_call_preferences",
            "status",
        )) {
            is SupabaseDecoded.Value -> RemoteResult.Success(Unit)
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure(
                "CALL_PREFERENCES",
            )
        }
    }

    override suspend fun myCallPreferences(): RemoteResult<Pair<String, Boolean>> =
        authenticated {
            val result = client.postgrest.rpc("get_my_call_preferences")
            // The response may be a single object or an array of rows. For an array only the first
            // row is used, and an empty array yields null. A parse error or a non-object element
            // falls back to the retryable CALL_PREFERENCES_INVALID failure.
            val row = runCatching {
                val element = SupabaseResponseDecoder.json.parseToJsonElement(
                    result.data,
                ).let { parsed ->
                    if (parsed is JsonArray) parsed.firstOrNull() else parsed
                }
                element as? JsonObject
            }.getOrNull() ?: return@authenticated RemoteResult.Failure(
                "CALL_PREFERENCES_INVALID",
                "Call preferences could not be loaded",
                retryable = true,
            )
            // Missing fields default instead of failing. An absent phone becomes an empty string,
            // and a share that is absent or not readable as a boolean becomes false, so
            // {"phone":"+100"} gives ("+100", false).
            RemoteResult.Success(
                row["phone"]?.jsonPrimitive?.contentOrNull.orEmpty() to
                    (row["share"]?.jsonPrimitive?.booleanOrNull ?: false),
            )
        }

    /**
     * If authentication cannot be ensured, block never runs and a retryable AUTH_REQUIRED failure
     * is returned. Otherwise block is passed to safeRemote with CALL_OPERATION_FAILED as its
     * failure code.
     */
    private suspend fun <T> authenticated(block: suspend () -> RemoteResult<T>): RemoteResult<T> =
        if (!auth.ensureAuthenticated()) {
            RemoteResult.Failure(
                "AUTH_REQUIRED",
                "Sign in to your AnonIncog account",
                retryable = true,
            )
        } else {
            safeRemote("CALL_OPERATION_FAILED", block)
        }
}
