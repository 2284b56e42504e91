/*
 * Runs a JDK HttpServer on a free loopback port that answers the client's REST RPC and auth
 * endpoints. It also builds a CommunitiesViewModel whose client points at that server and holds an
 * imported session. Each RPC request is recorded by function name with its JSON body, and the
 * reply comes from answers or a default success object. Tests fill answers, build the view model,
 * act and then read calls(name), and close stops the server.
 */
package com.evterio.comm.feature.communities

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.data.remote.CommunityManagementRemote
import com.evterio.comm.data.remote.GroupCommunityAvatarRemote
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseConfigurationValidator
import com.evterio.comm.domain.repository.ChannelRepository
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.feature.featureTestClient
import com.evterio.comm.feature.answering
import com.sun.net.httpserver.HttpServer
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.auth.user.UserSession
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * A local stand-in for the Community RPCs and the auth refresh they start with. RPC calls are
 * recorded with their arguments; each answers what the test put in [answers], or a plain success.
 */
internal class CommunityBackend(private val context: Context) : AutoCloseable {
    /**
     * One RPC request: the function name from the path and the parsed JSON arguments.
     */
    data class Call(val name: String, val args: JsonObject)

    val calls = CopyOnWriteArrayList<Call>()
    /**
     * Mutable so a test can add or replace answers before acting; the community list starts empty.
     */
    val answers = mutableMapOf("list_communities_v1" to "[]")
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address.port when
     * the client is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/rest/v1/rpc/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            val text = exchange.requestBody.readBytes().decodeToString()
            // An empty body is recorded as an empty object, so args is always a JsonObject.
            calls += Call(name, if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject)
            // An RPC with no answer set gets a plain success object.
            exchange.answer(200, answers[name] ?: """{"success":true}""")
        }
        // The refresh that restores the session before the first call.
        createContext("/auth/v1/token") { it.answer(200, session()) }
        /**
         * Returns the same user JSON that the refreshed session carries.
         */
        createContext("/auth/v1/user") { it.answer(200, USER) }
        /**
         * Logout gets 204 with no body, which answer sends without a body.
         */
        createContext("/auth/v1/logout") { it.answer(204, "") }
        start()
    }

    private fun com.sun.net.httpserver.HttpExchange.answer(status: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        // A length of -1 tells HttpServer that no body follows; any other value must equal the
        // number of bytes written.
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        // The exchange is closed either way: closing the body stream closes it, and close() is
        // called directly when nothing is written.
        if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
    }

    /**
     * expires_at is computed from the current time plus an hour, so the refreshed session is not
     * already expired.
     */
    private fun session() =
        """{"access_token":"access-2","token_type":"bearer","expires_in":3600,""" +
            """"expires_at":${System.currentTimeMillis() / 1000 + 3600},"refresh_token":"refresh-2","user":$USER}"""

    fun calls(name: String) = calls.filter { it.name == name }

    fun viewModel(): CommunitiesViewModel {
        // A signed-in account on a device with internet, bound to this backend project.
        context.getSharedPreferences("ircomm_backend_binding", Context.MODE_PRIVATE)
            .edit().putString("project_ref", "your-project-ref").commit()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // The Robolectric shadow gives the active network the internet capability, so connectivity
        // checks see the device as online.
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            },
        )
        val client = featureTestClient("http://127.0.0.1:${server.address.port}")
        // runBlocking holds the test thread until the session is imported into the client's auth
        // plugin.
        runBlocking {
            client.auth.importSession(
                UserSession(
                    accessToken = "access",
                    refreshToken = "refresh",
                    expiresIn = 3_600,
                    tokenType = "bearer",
                    user = UserInfo(aud = "authenticated", id = "user-1", email = "ann@example.com"),
                ),
            )
        }
        // The auth manager wraps the same client that now holds the imported session.
        val auth = SupabaseAuthManager(client, SupabaseConfigurationValidator(), context, SafeDiagnostics(context))
        // Each answering repository is given one member name with its reply: empty channel and
        // contact lists, and a successful reconnect.
        return CommunitiesViewModel(
            CommunityManagementRemote(client, auth),
            GroupCommunityAvatarRemote(client, auth),
            answering<ChannelRepository>("channels" to flowOf(emptyList<Any>())),
            answering<PeopleRepository>("trustedContacts" to flowOf(emptyList<Any>())),
            answering<RemoteMessagingRepository>("reconnectBackend" to RemoteResult.Success(Unit)),
        )
    }

    /**
     * A delay of 0 stops the server at once without waiting for open exchanges.
     */
    override fun close() = server.stop(0)

    private companion object {
        const val USER = """{"id":"user-1","aud":"authenticated","role":"authenticated","email":"ann@example.com",""" +
            """"created_at":"2026-01-01T00:00:00Z","app_metadata":{},"user_metadata":{}}"""
    }
}

/** get_community_info_v1's answer for a Community where the user holds [role]. */
internal fun communityInfo(role: String, vararg members: String) =
    """{"success":true,"community_id":"community-1","name":"Harbour watch","description":"",""" +
        """"current_user_role":"$role","member_count":${members.size},"group_count":2,""" +
        """"members":[${members.joinToString(",")}],""" +
        """"groups":[{"conversation_id":"conv-ann","name":"Announcements","group_kind":"announcements"},""" +
        """{"conversation_id":"conv-team","name":"Night team","group_kind":"group","member_count":3}]}"""

/**
 * Builds one member object for communityInfo; is_you is false unless a test marks the signed-in
 * user.
 */
internal fun member(id: String, name: String, role: String, you: Boolean = false) =
    """{"user_id":"$id","display_name":"$name","role":"$role","is_you":$you}"""
