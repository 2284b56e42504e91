/*
 * Sends JSON requests to one server-side function over HTTPS POST and turns its JSON replies into
 * typed results for eligibility checks, chat questions, inbox fetches and inbox acknowledgements.
 * Each public method builds a payload with an "action" field and passes it to request. It then
 * maps the returned body string inside Result.fold, so auth, network and HTTP errors reach callers
 * as failures with a user-facing message. request confirms a session before anything is sent, and
 * requestOnce reads the current access token and performs one blocking HTTP call.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseClientCredentials
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class ChatAiClient @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager
) {
    suspend fun checkEligibility(): Result<ChatAiAccess> {
        val response = request(
            JSONObject()
                .put("action", "eligibility")
                .put("client_version", 195)
        )
        // Missing fields fall back to not entitled, not unlimited, zero remaining and no owner
        // agent, and a negative remaining count is clamped to zero.
        return response.fold(
            onSuccess = { body ->
                val json = JSONObject(body)
                Result.success(
                    ChatAiAccess(
                        entitled = json.optBoolean("entitled", false),
                        unlimited = json.optBoolean("unlimited", false),
                        remaining = json.optInt("remaining", 0).coerceAtLeast(0),
                        ownerAgent = json.optBoolean("owner_agent", false)
                    )
                )
            },
            onFailure = { Result.failure(it) }
        )
    }

    suspend fun ask(history: List<ChatAiExchange>): Result<ChatAiReply> {
        val messages = JSONArray()
        // Only the last 48 exchanges are considered, and each text is trimmed and cut to 12,000
        // characters. Blank texts are dropped after that cut, so with 50 exchanges where one of
        // the last 48 is blank, 47 messages are sent.
        history.takeLast(MAX_HISTORY).forEach { exchange ->
            val text = exchange.text.trim().take(MAX_MESSAGE_CHARS)
            if (text.isBlank()) return@forEach
            messages.put(
                JSONObject()
                    .put("role", exchange.role)
                    .put("text", text)
            )
        }
        val response = request(
            JSONObject()
                .put("action", "ask")
                .put("client_version", 195)
                .put("messages", messages)
        )
        return response.fold(
            onSuccess = { body ->
                val json = JSONObject(body)
                val reply = json.optString("reply").trim()
                if (reply.isBlank()) {
                    // A success status with a missing or blank "reply" still becomes a failure, so
                    // callers never receive an empty reply.
                    return@fold Result.failure(IllegalStateException("AI returned no text"))
                }
                Result.success(
                    ChatAiReply(
                        text = reply,
                        unlimited = json.optBoolean("unlimited", false),
                        remaining = json.optInt("remaining", 0).coerceAtLeast(0),
                        ownerAgent = json.optBoolean("owner_agent", false)
                    )
                )
            },
            onFailure = { Result.failure(it) }
        )
    }

    suspend fun fetchInbox(): Result<List<ChatAiInboxMessage>> {
        val response = request(
            JSONObject()
                .put("action", "inbox")
                .put("client_version", 195)
        )
        return response.fold(
            onSuccess = { body ->
                val rows = JSONObject(body).optJSONArray("messages") ?: JSONArray()
                val messages = buildList {
                    for (index in 0 until rows.length()) {
                        // Entries that are not objects, or that lack an id or body after trimming,
                        // are skipped. This means the list can be shorter than the server's array.
                        val json = rows.optJSONObject(index) ?: continue
                        val id = json.optString("id").trim()
                        val text = json.optString("body").trim()
                        if (id.isBlank() || text.isBlank()) continue
                        add(
                            ChatAiInboxMessage(
                                id = id,
                                title = json.optString("title", "AnonIncog AI").trim().ifBlank { "AnonIncog AI" },
                                text = text.take(MAX_MESSAGE_CHARS),
                                kind = json.optString("kind", "message").trim().ifBlank { "message" }
                            )
                        )
                    }
                }
                Result.success(messages)
            },
            onFailure = { Result.failure(it) }
        )
    }

    suspend fun acknowledgeInbox(ids: List<String>): Result<Int> {
        // Ids are trimmed, blanks and duplicates removed, and at most 30 are kept, so [" a", "a",
        // ""] becomes ["a"].
        val clean = ids.map { it.trim() }.filter { it.isNotBlank() }.distinct().take(30)
        // An empty cleaned list reports zero acknowledged without making any network call.
        if (clean.isEmpty()) return Result.success(0)
        val idArray = JSONArray().also { array -> clean.forEach(array::put) }
        val response = request(
            JSONObject()
                .put("action", "ack_inbox")
                .put("client_version", 195)
                .put("ids", idArray)
        )
        return response.fold(
            onSuccess = { body ->
                val acknowledged = JSONObject(body).optInt("acknowledged", 0).coerceAtLeast(0)
                Result.success(acknowledged)
            },
            onFailure = { Result.failure(it) }
        )
    }

    /**
     * Runs on the IO dispatcher because requestOnce blocks on the socket. runCatching turns every
     * thrown exception, including the ones below, into a failed Result.
     */
    private suspend fun request(payload: JSONObject): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            if (!auth.ensureAuthenticated()) {
                throw IllegalStateException("Sign in to use AI chat")
            }
            var response = requestOnce(payload)
            // A rejected token gets one forced session refresh and a single retry.
            if (response.code == 401) {
                if (!auth.ensureAuthenticated(true)) {
                    throw IllegalStateException("Your session expired. Reconnect and try again.")
                }
                response = requestOnce(payload)
            }
            // This check sees only the final response, after the optional retry. A 401 here means
            // the refreshed token was also rejected.
            if (response.code !in 200..299) {
                // A body that is not JSON yields an empty error code, so it falls through to the
                // generic unavailable message.
                val errorCode = runCatching { JSONObject(response.body).optString("error") }.getOrDefault("")
                val message = when {
                    response.code == 401 -> "Your session expired. Reconnect and try again."
                    errorCode == "ai_not_configured" -> "AI chat is not configured yet."
                    errorCode == "request_too_large" -> "That request is too long."
                    else -> "AI chat is temporarily unavailable."
                }
                throw IllegalStateException(message)
            }
            response.body
        }
    }

    private fun requestOnce(payload: JSONObject): FunctionResponse {
        // The token is read fresh on every call, so the retry after a forced refresh picks up the
        // new session.
        val session = client.auth.currentSessionOrNull()
            ?: throw IllegalStateException("Sign in to use AI chat")
        val accessToken = session.accessToken.takeIf(String::isNotBlank)
            ?: throw IllegalStateException("Sign in to use AI chat")
        // The trailing slash is trimmed from the base URL so the path does not get a double slash.
        val url = URL("${SupabaseClientCredentials.url.trimEnd('/')}/functions/v1/$FUNCTION_SLUG")
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                // Connect timeout is 10 seconds and read timeout is 120 seconds.
                connectTimeout = 10_000
                readTimeout = 120_000
                doOutput = true
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("apikey", SupabaseClientCredentials.publishableKey)
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(payload.toString()) }
            val code = connection.responseCode
            // Error bodies come from errorStream, which can be null. In that case the body becomes
            // an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            FunctionResponse(code, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
        } finally {
            // The connection is released whether the call succeeds or throws.
            connection.disconnect()
        }
    }

    /**
     * Holds the HTTP status and raw body text so request can decide on a retry and map errors.
     */
    private data class FunctionResponse(val code: Int, val body: String)

    companion object {
        const val FUNCTION_SLUG = "anonincog-comms-ai-chat"
        private const val MAX_HISTORY = 48
        private const val MAX_MESSAGE_CHARS = 12_000
    }
}
