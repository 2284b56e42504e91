/*
 * Fetches short-lived TURN credentials for the current call identity and turns them into a
 * CallIcePolicy. currentPolicy checks that the signed-in account matches the identity, then posts
 * the device id with the session's bearer token. It then checks the reply's expiry and relay
 * coverage. Every failure surfaces as an exception with a fixed code message, and nothing is
 * cached, so each call makes a fresh request.
 */
package com.evterio.comm.calls.media

import com.evterio.comm.calls.api.IceServerConfig
import com.evterio.comm.calls.integration.CallIdentityProvider
import com.evterio.comm.data.remote.Endpoint
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * relayOnly is a function rather than a flag, so the setting is read anew on every policy request.
 */
class AuthenticatedTurnProvider(
    private val account: SupabaseClient,
    private val identityProvider: CallIdentityProvider,
    private val relayOnly: () -> Boolean,
) : CallIceConfigurationProvider {
    /**
     * Runs on the IO dispatcher because the HTTP connection below blocks.
     */
    override suspend fun currentPolicy(): CallIcePolicy = withContext(Dispatchers.IO) {
        val identity = identityProvider.currentIdentity()
        // The credentials are requested with this session's token, so the session's user must be
        // the identity's user.
        if (account.auth.currentUserOrNull()?.id != identity.userId) {
            throw IllegalStateException("TURN_AUTH_MISMATCH")
        }
        val accessToken = account.auth.currentAccessTokenOrNull() ?: throw IllegalArgumentException(
            "TURN_AUTH_REQUIRED",
        )
        val url = URL("${Endpoint.of("https://calls-backend.example").trimEnd('/')}/functions/v1/calls-v2-turn")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                readTimeout = 8_000
                // A redirect is not followed; its 3xx code fails the 200 check below.
                instanceFollowRedirects = false
                doOutput = true
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
                setRequestProperty("Content-Type", "application/json")
            }
            // Request properties must be set before the output stream opens; the request is then
            // sent when responseCode is read.
            connection.outputStream.use { stream ->
                stream.write(
                    buildJsonObject { put("deviceId", identity.deviceId) }.toString().encodeToByteArray(),
                )
            }
            if (connection.responseCode != 200) {
                throw IllegalStateException("TURN_CREDENTIAL_SERVICE_UNAVAILABLE")
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // A non-object body, a missing key or a non-numeric expiry throws from the JSON
            // accessors instead of yielding a partial policy.
            val element = Json.parseToJsonElement(body).jsonObject
            val expiresAt = element.getValue("expiresAtEpochMs").jsonPrimitive.long
            // Credentials must stay valid for at least another ten minutes.
            if (expiresAt <= System.currentTimeMillis() + 600_000) {
                throw IllegalStateException("TURN_CREDENTIALS_TOO_SHORT")
            }
            // The urls field is required; username and credential may be absent or JSON null,
            // which become null.
            val allServers = element.getValue("iceServers").jsonArray.map { serverElement ->
                val server = serverElement.jsonObject
                IceServerConfig(
                    urls = server.getValue("urls").jsonArray.map { it.jsonPrimitive.content },
                    username = server["username"]?.jsonPrimitive?.contentOrNull,
                    credential = server["credential"]?.jsonPrimitive?.contentOrNull,
                )
            }
            // Servers with no turn: or turns: URL, such as STUN-only entries, are dropped; kept
            // servers keep all their URLs.
            val servers = allServers.filter { server ->
                server.urls.any { it.startsWith("turn:") || it.startsWith("turns:") }
            }
            // Every kept server needs a non-blank username and credential.
            if (servers.isEmpty() || servers.any {
                    it.username.isNullOrBlank() || it.credential.isNullOrBlank()
                }
            ) {
                throw IllegalStateException("TURN_CONFIGURATION_MISSING")
            }
            val urls = servers.flatMap { it.urls }
            // Example: turn:h?transport=udp plus turns:h:443?transport=tcp passes both checks,
            // while turn:h?transport=tcp alone fails here.
            if (urls.none { it.startsWith("turn:") && it.endsWith("?transport=udp") }) {
                throw IllegalStateException("TURN_UDP_MISSING")
            }
            if (urls.none { it.startsWith("turns:") && it.endsWith("?transport=tcp") }) {
                throw IllegalStateException("TURN_TLS_MISSING")
            }
            CallIcePolicy(servers, relayOnly())
        } finally {
            // Disconnecting in finally releases the connection on success and on every exception
            // path.
            connection.disconnect()
        }
    }
}
