/*
 * Runs an in-process HTTP server that answers the release RPC path with whatever JSON string
 * releases holds at that moment, counting each hit in rpcCalls. The same server answers the auth
 * token path with a fixed refreshed session. updates() builds an AppUpdateManager whose Supabase
 * client points at this server. It imports a session when asked, and it backs the identity lookup
 * with a reflective proxy DAO that returns one fixed row. The server starts in the property
 * initializer, so callers set releases before each check and must call stop() when done.
 */
package com.evterio.comm.core.update

import android.content.Context
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.security.AndroidKeystoreManager
import com.evterio.comm.core.security.ExternalActivityGuard
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.core.testSupabaseClient
import com.evterio.comm.core.unreached
import com.evterio.comm.data.local.dao.LocalIdentityDao
import com.evterio.comm.data.local.entity.LocalIdentityEntity
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseConfigurationValidator
import com.sun.net.httpserver.HttpServer
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.auth.user.UserSession
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

/**
 * A local stand-in for get_latest_anonincog_comms_release_v2 that answers [releases], and
 * AppUpdateManagers wired to it with a signed-in (or signed-out) session.
 */
internal class ReleaseBackend(private val context: Context) {
    @Volatile var releases = "[]"
    /**
     * Counts only release RPC requests, not token refreshes.
     */
    val rpcCalls = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, which updates() reads back from
     * server.address.port. A backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/rest/v1/rpc/get_latest_anonincog_comms_release_v2") { exchange ->
            rpcCalls.incrementAndGet()
            val body = releases.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // Content-Length comes from the encoded byte count, so it stays right even when the
            // JSON holds multibyte characters.
            exchange.sendResponseHeaders(200, body.size.toLong())
            // Closing the response body completes the exchange for the client.
            exchange.responseBody.use { it.write(body) }
        }
        // The session refresh SupabaseAuthManager runs on its first check.
        createContext("/auth/v1/token") { exchange ->
            val body = """{"access_token":"access-2","refresh_token":"refresh-2","expires_in":3600,"token_type":"bearer","user":$USER}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // The server is started inside apply, so it is already listening before any updates() call
        // builds a client.
        start()
    }

    /**
     * A delay of 0 stops the server without waiting for open exchanges.
     */
    fun stop() = server.stop(0)

    private companion object {
        // The user id here is the same one updates() imports, so a refreshed session still belongs
        // to that user.
        const val USER = """{"id":"user-1","aud":"authenticated","email":"ann@example.com"}"""
    }

    /**
     * Builds a one-element array holding every field the release row uses. Only the version code
     * and the names derived from it vary.
     */
    fun release(versionCode: Long): String =
        """[{"version_code":$versionCode,"version_name":"1.$versionCode","storage_path":"comms-$versionCode.apk","sha256":"00","size_bytes":10}]"""

    fun updates(signedIn: Boolean = true): AppUpdateManager {
        // The client's base URL uses the port that the server was given.
        val client = testSupabaseClient("http://127.0.0.1:${server.address.port}")
        // Marks the stored session as this backend's, so SupabaseAuthManager keeps it.
        context.getSharedPreferences("ircomm_backend_binding", Context.MODE_PRIVATE).edit()
            .putString("project_ref", "your-project-ref").commit()
        // With signedIn false no session is imported, so the manager starts without one.
        if (signedIn) runBlocking {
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
        val diagnostics = SafeDiagnostics(context)
        val row = LocalIdentityEntity(
            userId = "local-1", deviceId = "device-1", callsign = "AI-1", displayName = "Ann",
            deviceName = "test", installedAt = 1L, publicIdentityKey = "", keyFingerprint = "",
        )
        // A dynamic proxy implements LocalIdentityDao: get returns the fixed row and observe
        // returns a one-item flow. Any other method throws an AssertionError, so an unexpected use
        // of the DAO fails the case.
        val identityDao = Proxy.newProxyInstance(
            LocalIdentityDao::class.java.classLoader,
            arrayOf(LocalIdentityDao::class.java),
        ) { _, method, _ ->
            when (method.name) {
                "get" -> row
                "observe" -> flowOf(row)
                else -> throw AssertionError("unexpected call LocalIdentityDao.${method.name}")
            }
        } as LocalIdentityDao
        // The same context, client and diagnostics instances are shared by the auth manager and
        // the update manager.
        return AppUpdateManager(
            context,
            client,
            SupabaseAuthManager(client, SupabaseConfigurationValidator(), context, diagnostics),
            LocalIdentityManager(context, identityDao, unreached(), AndroidKeystoreManager(), unreached()),
            ExternalActivityGuard(),
            diagnostics,
        )
    }
}
