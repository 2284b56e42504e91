/*
 * Pushes the user's privacy, presence and typing state to remote procedures through Supabase
 * Postgrest. All three public calls go through callUnit, which first makes sure a session exists
 * and then turns the outcome of the call into a RemoteResult. No result data comes back; callers
 * learn only whether the call worked.
 */
package com.evterio.comm.core.presence

import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Singleton
class PresenceManager @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
) {
    suspend fun syncPrivacy(settings: Settings): RemoteResult<Unit> {
        return callUnit(
            name = "set_my_privacy_settings_v1",
            params = buildJsonObject {
                // Online status is always sent as false, whatever the settings hold; only read
                // receipts and typing indicators follow Settings.
                put("p_show_online_status", false)
                put("p_read_receipts", settings.readReceipts)
                put("p_typing_indicators", settings.typingIndicators)
            },
        )
    }

    /**
     * Marks the user as offline on the server, with no other options.
     */
    suspend fun enforceIncognito(): RemoteResult<Unit> {
        return callUnit(
            name = "set_my_presence_v1",
            params = buildJsonObject {
                put("p_online", false)
            },
        )
    }

    suspend fun setTyping(conversationId: String, typing: Boolean): RemoteResult<Unit> {
        // A blank conversation id skips the network call and still reports success.
        if (conversationId.isBlank()) return RemoteResult.Success(Unit)
        return callUnit(
            name = "set_typing_state_v1",
            params = buildJsonObject {
                put("p_conversation_id", conversationId)
                put("p_typing", typing)
            },
        )
    }

    private suspend fun callUnit(name: String, params: JsonObject): RemoteResult<Unit> {
        // If authentication fails, no procedure is called and the caller gets AUTH_REQUIRED.
        return if (!auth.ensureAuthenticated()) {
            RemoteResult.Failure("AUTH_REQUIRED", "Sign in to continue", true)
        } else {
            // Any exception from the call becomes the same PRIVACY_UPDATE_DELAYED failure with an
            // empty message, and this holds for typing updates too.
            runCatching { client.postgrest.rpc(name, params) }
                .fold(
                    onSuccess = { RemoteResult.Success(Unit) },
                    onFailure = {
                        RemoteResult.Failure("PRIVACY_UPDATE_DELAYED", "", true)
                    },
                )
        }
    }
}
