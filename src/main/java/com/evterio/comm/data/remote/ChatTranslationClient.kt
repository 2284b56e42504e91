/*
 * Sends one message's text to a Supabase Edge Function and returns the translated string as a
 * Result. The request is posted as JSON over a plain HttpURLConnection. The signed-in session's
 * access token goes in the Bearer header, and the publishable key goes in the apikey header. The
 * HTTP status and body are then turned into either the trimmed translation or a short user-facing
 * error message. Anything thrown inside the block, including network errors, becomes a failed
 * Result through runCatching instead of propagating.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Authenticated client for chat translation Edge Function.
 */
@Singleton
class ChatTranslationClient @Inject constructor(
    private val client: SupabaseClient
) {

    suspend fun translate(
        text: String,
        targetLanguage: String
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val source = text.trim()
            require(source.isNotBlank()) { "Nothing to translate" }
            // The limit applies after trimming, so 8,005 characters that include 5 surrounding
            // spaces still pass.
            require(source.length <= MAX_SOURCE_CHARS) {
                "Message is too long to translate"
            }

            val session = client.auth.currentSessionOrNull()
                ?: error("Sign in to use translation")
            val accessToken = session.accessToken
            require(accessToken.isNotBlank()) { "Sign in to use translation" }

            // Trimming the trailing slash keeps a configured URL ending in '/' from producing a
            // double slash before functions/v1.
            val endpoint = "${SupabaseClientCredentials.url.trimEnd('/')}/functions/v1/$FUNCTION_SLUG"
            val connection = URL(endpoint).openConnection() as HttpURLConnection

            try {
                connection.apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 35_000
                    doOutput = true
                    setRequestProperty("Authorization", "Bearer $accessToken")
                    setRequestProperty("apikey", SupabaseClientCredentials.publishableKey)
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                }

                val requestBody = JSONObject()
                    .put("text", source)
                    .put("target_language", targetLanguage.trim())
                    .toString()
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use {
                    it.write(requestBody)
                }

                val status = connection.responseCode
                // Error bodies come from errorStream, which can be null; orEmpty then leaves an
                // empty response to parse.
                val stream = if (status in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

                if (status !in 200..299) {
                    // An unparsable body or an unknown code falls through to the generic
                    // unavailable message.
                    val errorCode = runCatching {
                        JSONObject(response).optString("error")
                    }.getOrNull()

                    error(
                        when (errorCode) {
                            "message_too_long" -> "Message is too long to translate"
                            "translation_not_configured" -> "Translation is not configured"
                            else -> "Translation is temporarily unavailable"
                        }
                    )
                }

                // A 2xx reply still fails when the translation field is missing or blank, or when
                // the body is not JSON.
                JSONObject(response)
                    .optString("translation")
                    .trim()
                    .takeIf { it.isNotBlank() }
                    ?: error("Translation returned no text")
            } finally {
                // Runs on both success and error paths, so every opened connection is released.
                connection.disconnect()
            }
        }
    }

    companion object {
        const val FUNCTION_SLUG = "anonincog-comms-translate"
        const val MAX_SOURCE_CHARS = 8_000
    }
}
